/*
 * Gives apps their entry point: each action method checks its arguments, packs them into an Intent
 * and starts MqttService to do the work. The extras keys match MqttService's EXTRA constants, and
 * the calls return before any connection changes. Alongside this, the class holds the process-wide
 * table of live connections, loaded once from MqttConnectionsDB and then shared with MqttService,
 * which adds, removes and iterates its entries. Invalid arguments are only logged: no intent is
 * sent and nothing signals the failure to the caller.
 */
package so.partner.lib.android.mqtt;

import android.content.Context;
import android.content.Intent;

import java.util.Hashtable;

import so.partner.lib.android.dev.Logger;
import so.partner.lib.android.utils.Utils;

public class MqttManager {
    private static final String TAG = MqttManager.class.getSimpleName();

    /**
     * Holds the lazily filled cache of connections by name. It is volatile so the double-checked
     * load in getWritableConnections publishes a fully built table to other threads.
     */
    private static volatile Hashtable<String, MqttConnection> connections;

    private MqttManager() {
    }

    /**
     * Returns the shared table itself, loading it from the database on first use only. Later calls
     * never re-read the database, so the service keeps the table in step with its own database
     * writes.
     */
    static Hashtable<String, MqttConnection> getWritableConnections(Context context) {
        if (connections == null) {
            synchronized (MqttManager.class) {
                if (connections == null) {
                    connections = new MqttConnectionsDB(context).getMqttConnections();
                }
            }
        }
        return connections;
    }

    /**
     * Fills a new Hashtable from the shared one, so adding or removing entries in the result
     * leaves the service's table untouched; the connection objects themselves are the same
     * instances.
     */
    public static Hashtable<String, MqttConnection> getConnections(Context context) {
        Hashtable<String, MqttConnection> tempConnections = new Hashtable<>();
        tempConnections.putAll(getWritableConnections(context));
        return tempConnections;
    }

    /**
     * Sends no alive_interval extra, so MqttService falls back to its default of 600.
     */
    @Deprecated
    public static void connect(Context context, String name, String serverUri, String apiKey, String clientId, String[] topicFilters) {
        if (context == null ||
                Utils.isStrEmpty(name) ||
                Utils.isStrEmpty(serverUri) ||
                Utils.isStrEmpty(apiKey) ||
                Utils.isStrEmpty(clientId)) {
            Logger.e(TAG, "connect : check params");
            return;
        }

        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_CONNECT);
        intent.putExtra("name", name);
        intent.putExtra("server_uri", serverUri);
        intent.putExtra("api_key", apiKey);
        intent.putExtra("client_id", clientId);
        intent.putExtra("topic_filters", topicFilters == null ? new String[0] : topicFilters);
        context.startService(intent);
    }

    public static void connect(Context context, String name, String serverUri, String apiKey, String clientId, String[] topicFilters, int aliveInterval) {
        if (context == null ||
                Utils.isStrEmpty(name) ||
                Utils.isStrEmpty(serverUri) ||
                Utils.isStrEmpty(apiKey) ||
                Utils.isStrEmpty(clientId)) {
            Logger.e(TAG, "connect : check params");
            return;
        }

        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_CONNECT);
        intent.putExtra("name", name);
        intent.putExtra("server_uri", serverUri);
        intent.putExtra("api_key", apiKey);
        intent.putExtra("client_id", clientId);
        intent.putExtra("topic_filters", topicFilters == null ? new String[0] : topicFilters);
        intent.putExtra("alive_interval", aliveInterval);
        context.startService(intent);
    }

    /**
     * Targets a general broker: no API key is sent, and only the name and URI are checked, so
     * clientId may be empty or null here.
     */
    public static void connect(Context context, String name, String brokerServerUri, String clientId, String[] topicFilters, int aliveInterval) {
        if (context == null ||
                Utils.isStrEmpty(name) ||
                Utils.isStrEmpty(brokerServerUri)) {
            Logger.e(TAG, "connect : check params");
            return;
        }

        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_CONNECT_OTHER);
        intent.putExtra("name", name);
        intent.putExtra("server_uri", brokerServerUri);
        intent.putExtra("client_id", clientId);
        intent.putExtra("topic_filters", topicFilters == null ? new String[0] : topicFilters);
        intent.putExtra("alive_interval", aliveInterval);
        context.startService(intent);
    }

    /**
     * A null topic array is rejected here, while an empty array is still sent on.
     */
    public static void subscribe(Context context, String name, String[] topicFilters) {
        if (context == null ||
                Utils.isStrEmpty(name) ||
                topicFilters == null) {
            Logger.e(TAG, "subscribe : check params");
            return;
        }

        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_SUBSCRIBE);
        intent.putExtra("name", name);
        intent.putExtra("topic_filters", topicFilters);
        context.startService(intent);
    }

    public static void unsubscribe(Context context, String name, String[] topicFilters) {
        if (context == null ||
                Utils.isStrEmpty(name) ||
                topicFilters == null) {
            Logger.e(TAG, "unsubscribe : check params");
            return;
        }

        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_UNSUBSCRIBE);
        intent.putExtra("name", name);
        intent.putExtra("topic_filters", topicFilters);
        context.startService(intent);
    }

    /**
     * Sends only the name; the service then deletes the stored row and stops the live connection.
     */
    public static void disconnect(Context context, String name) {
        if (context == null || Utils.isStrEmpty(name)) {
            Logger.e(TAG, "disconnect : check params");
            return;
        }

        Intent intent = new Intent(context, MqttService.class);
        intent.setAction(MqttService.ACTION_DISCONNECT);
        intent.putExtra("name", name);
        context.startService(intent);
    }
}
