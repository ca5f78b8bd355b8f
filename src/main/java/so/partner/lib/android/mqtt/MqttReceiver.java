/*
 * Serves as the base receiver that apps extend to get MQTT events. onReceive is final and turns
 * each broadcast into one of four abstract callbacks, chosen by its "event" extra. It also starts
 * MqttService when the device finishes booting, so stored connections resume without the app
 * running. Broadcasts with other actions, and MQTT events with an unknown event value, are
 * ignored.
 */
package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import so.partner.lib.android.dev.Logger;

public abstract class MqttReceiver extends BroadcastReceiver {
    private static final String TAG = MqttService.class.getSimpleName();
    private static final String PACKAGE = MqttService.class.getPackage().getName();

    /**
     * The action string is built from this package's name, so senders and this receiver agree on
     * it without a shared literal.
     */
    static final String ACTION_MQTT_EVENT = PACKAGE + ".MQTT_EVENT";
    static final String EXTRA_EVENT = "event";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_TOPIC = "topic";
    static final String EXTRA_PAYLOAD = "payload";
    static final String EXTRA_ERROR_CODE = "error_code";

    static final String EVENT_MESSAGE_ARRIVED = "message_arrived";
    static final String EVENT_ERROR = "error";
    static final String EVENT_CONNECTED = "connected";
    static final String EVENT_CONNECTION_LOST = "connection_lost";

    /**
     * These are public so subclasses can compare the errorCode passed to onError against them.
     */
    public static final String ERROR_CODE_NETWORK_ERROR = "NETWORK_ERROR";
    public static final String ERROR_CODE_BAD_PARAMETERS = "BAD_PARAMETERS";
    public static final String ERROR_CODE_WRONG_API_KEY = "WRONG_API_KEY";
    public static final String ERROR_CODE_ALL_BROKER_IS_BUSY = "ALL_BROKER_IS_BUSY";
    public static final String ERROR_CODE_CONNACK_BANNED = "CONNACK_BANNED";
    public static final String ERROR_CODE_OTHER_ERROR = "OTHER_ERROR";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(TAG, "onReceive Action : " + action);

        // Starting the service runs its onCreate, which starts every stored connection again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            context.startService(new Intent(context, MqttService.class));
        } else if (ACTION_MQTT_EVENT.equals(action)) {
            Bundle bundle = intent.getExtras();
            String event = bundle.getString(EXTRA_EVENT);

            if (EVENT_MESSAGE_ARRIVED.equals(event)) {
                // The payload arrives as raw bytes, and decoding it is left to the subclass.
                onMessage(context, bundle.getString(EXTRA_NAME), bundle.getString(EXTRA_TOPIC), bundle.getByteArray(EXTRA_PAYLOAD));
            } else if (EVENT_ERROR.equals(event)) {
                onError(context, bundle.getString(EXTRA_NAME), bundle.getString(EXTRA_ERROR_CODE));
            } else if (EVENT_CONNECTED.equals(event)) {
                onConnected(context, bundle.getString(EXTRA_NAME));
            } else if (EVENT_CONNECTION_LOST.equals(event)) {
                connectionLost(context,  bundle.getString(EXTRA_NAME));
            }
        }
    }

    protected abstract void onMessage(Context context, String name, String topic, byte[] payload);

    protected abstract void onError(Context context, String name, String errorCode);

    protected abstract void onConnected(Context context, String name);

    protected abstract void connectionLost(Context context, String name);
}
