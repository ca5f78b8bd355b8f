/*
 * Owns the live MQTT connections as a background service. On creation it picks a message store,
 * starts every connection in MqttManager's shared table, and sets a repeating alarm that keeps
 * starting the service. Requests from MqttManager arrive as intents in onStartCommand. Each
 * handler updates the database first and then the shared table and the matching live connection.
 * onDestroy stops all connections and schedules one more start shortly after.
 */
package so.partner.lib.android.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Hashtable;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import so.partner.lib.android.dev.Logger;
import so.partner.lib.android.utils.FileUtils;

public class MqttService extends Service {
    static final String TAG = MqttService.class.getSimpleName();

    static final String ACTION_CONNECT = TAG + "_connect";
    static final String ACTION_CONNECT_OTHER = TAG + "_connect_other";
    static final String ACTION_SUBSCRIBE = TAG + "_subscribe";
    static final String ACTION_UNSUBSCRIBE = TAG + "_unsubscribe";
    static final String ACTION_DISCONNECT = TAG + "_disconnect";

    static final String EXTRA_NAME = "name";
    static final String EXTRA_SERVER_URI = "server_uri";
    static final String EXTRA_API_KEY = "api_key";
    static final String EXTRA_CLIENT_ID = "client_id";
    static final String EXTRA_TOPIC_FILTERS = "topic_filters";
    static final String EXTRA_ALIVE_INTERVAL = "alive_interval";

    /**
     * Used when a connect intent carries no alive_interval extra, as with the deprecated
     * MqttManager.connect.
     */
    private static final int DEFAULT_ALIVE_INTERVAL = 600;

    /**
     * Sets the revive alarm period in milliseconds, so the service is started about every 10
     * seconds.
     */
    private static final int REVIVE_INTERVAL = 10000;
    private AlarmManager mAlarmManager;
    private PendingIntent mPendingIntent;

    private MqttClientPersistence persistence;

    @Override
    public void onCreate() {
        super.onCreate();
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The alarm intent has no action, so onStartCommand matches none of its branches and the
        // alarm only makes sure the service is running.
        Intent intent = new Intent(this, MqttService.class);
        mPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // keeps restarting the service so the connections stay alive
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REVIVE_INTERVAL, REVIVE_INTERVAL, mPendingIntent);

        // File persistence in the service's private directory is tried first. If it throws, the
        // error is logged and an in-memory store is used instead, which keeps nothing across
        // process restarts.
        try {
            persistence = new MqttDefaultFilePersistence(getDir(TAG, MODE_PRIVATE).getAbsolutePath());
        } catch (Exception e) {
            FileUtils.writeMessageToFile(this, e);
            e.printStackTrace();
            persistence = new MemoryPersistence();
        }

        // The first call in a process loads this table from the database, so connections saved by
        // earlier runs are started here.
        Hashtable<String, MqttConnection> connectionsHashtable = MqttManager.getWritableConnections(this);

        for (Map.Entry<String, MqttConnection> entry : connectionsHashtable.entrySet()) {
            MqttConnection connection = entry.getValue();

            connection.start(this, persistence);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent arrives when the system recreates this sticky service; it is skipped,
        // leaving only the startup work done in onCreate.
        if (intent != null) {
            String action = intent.getAction();
            Logger.d(TAG, "Received action of " + action);

            if (ACTION_CONNECT.equals(action)) {
                Bundle bundle = intent.getExtras();
                // An intent without the alive_interval extra falls back to DEFAULT_ALIVE_INTERVAL.
                connect(bundle.getString(EXTRA_NAME), bundle.getString(EXTRA_SERVER_URI), bundle.getString(EXTRA_API_KEY), bundle.getString(EXTRA_CLIENT_ID), bundle.getStringArray(EXTRA_TOPIC_FILTERS), bundle.getInt(EXTRA_ALIVE_INTERVAL, DEFAULT_ALIVE_INTERVAL));
            } else if (ACTION_CONNECT_OTHER.equals(action)) {
                Bundle bundle = intent.getExtras();
                connect(bundle.getString(EXTRA_NAME), bundle.getString(EXTRA_SERVER_URI), bundle.getString(EXTRA_CLIENT_ID), bundle.getStringArray(EXTRA_TOPIC_FILTERS), bundle.getInt(EXTRA_ALIVE_INTERVAL, DEFAULT_ALIVE_INTERVAL));
            } else if (ACTION_SUBSCRIBE.equals(action)) {
                Bundle bundle = intent.getExtras();
                subscribe(bundle.getString(EXTRA_NAME), bundle.getStringArray(EXTRA_TOPIC_FILTERS));
            } else if (ACTION_UNSUBSCRIBE.equals(action)) {
                Bundle bundle = intent.getExtras();
                unsubscribe(bundle.getString(EXTRA_NAME), bundle.getStringArray(EXTRA_TOPIC_FILTERS));
            } else if (ACTION_DISCONNECT.equals(action)) {
                Bundle bundle = intent.getExtras();
                disconnect(bundle.getString(EXTRA_NAME));
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart delivers a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Connections are stopped but left in the shared table, so a later onCreate in the same
        // process starts the same objects again.
        Hashtable<String, MqttConnection> connectionsHashtable = MqttManager.getWritableConnections(this);

        for (Map.Entry<String, MqttConnection> entry : connectionsHashtable.entrySet()) {
            MqttConnection connection = entry.getValue();
            connection.stop();
        }

        // A one-shot alarm 1.5 seconds later starts the service again, using the same pending
        // intent as the repeating alarm.
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1500L, mPendingIntent);

        super.onDestroy();
    }

    /**
     * The row is written first, and only when addConnection returns true is the connection
     * created, put into the shared table and started. False covers an existing name, a table
     * already holding three rows, or a failed insert, and in each case nothing starts.
     */
    private void connect(String name, String serverUri, String apiKey, String clientId, String[] topicFilters, int aliveInterval) {
        boolean result = new MqttConnectionsDB(this).addConnection(name, serverUri, apiKey, clientId, topicFilters, aliveInterval);
        if (result) {
            PartnerMqttConnection connection = new PartnerMqttConnection(name, serverUri, apiKey, clientId, topicFilters, aliveInterval);

            Hashtable<String, MqttConnection> connectionsHashtable = MqttManager.getWritableConnections(this);
            connectionsHashtable.put(name, connection);

            connection.start(this, persistence);
        } else {
            Logger.e(TAG, "connect : connection name '" + name + "' is already exist.");
        }
    }

    private void connect(String name, String brokerServerUri, String clientId, String[] topicFilters, int aliveInterval) {
        boolean result = new MqttConnectionsDB(this).addConnection(name, brokerServerUri, clientId, topicFilters, aliveInterval);
        if (result) {
            GeneralMqttConnection connection = new GeneralMqttConnection(name, brokerServerUri, clientId, topicFilters, aliveInterval);

            Hashtable<String, MqttConnection> connectionsHashtable = MqttManager.getWritableConnections(this);
            connectionsHashtable.put(name, connection);

            connection.start(this, persistence);
        } else {
            Logger.e(TAG, "connect : connection name '" + name + "' is already exist.");
        }
    }

    /**
     * The database is updated before the live connection is looked up. If the name is missing from
     * the shared table, the only trace is the log entry.
     */
    private void subscribe(String name, String[] topicFilters) {
        new MqttConnectionsDB(this).addTopic(name, topicFilters);

        Hashtable<String, MqttConnection> connectionsHashtable = MqttManager.getWritableConnections(this);
        MqttConnection connection = connectionsHashtable.get(name);
        if (connection != null) {
            connection.subscribe(topicFilters);
        } else {
            Logger.e(TAG, "subscribe : connection name '" + name + "' is not exist.");
        }
    }

    private void unsubscribe(String name, String[] topicFilters) {
        new MqttConnectionsDB(this).removeTopic(name, topicFilters);

        Hashtable<String, MqttConnection> connectionsHashtable = MqttManager.getWritableConnections(this);
        MqttConnection connection = connectionsHashtable.get(name);
        if (connection != null) {
            connection.unsubscribe(topicFilters);
        } else {
            Logger.e(TAG, "unsubscribe : connection name '" + name + "' is not exist.");
        }
    }

    /**
     * Deletes the row, then removes and stops the live connection. The row delete runs even for an
     * unknown name, in which case nothing changes.
     */
    private void disconnect(String name) {
        new MqttConnectionsDB(this).removeConnection(name);

        Hashtable<String, MqttConnection> connectionsHashtable = MqttManager.getWritableConnections(this);
        MqttConnection connection = connectionsHashtable.remove(name);
        if (connection != null) {
            connection.stop();
        } else {
            Logger.e(TAG, "disconnect : connection name '" + name + "' is not exist.");
        }
    }
}
