/*
 * Contract for a named MQTT connection that also takes client callbacks through MqttCallback, with
 * constants for connection types and lifecycle states.
 */
package so.partner.lib.android.mqtt;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public interface MqttConnection extends MqttCallback {
	public static final String TYPE_PARTNER = "partner";
	public static final String TYPE_GENERAL = "general";
	/**
	 * In GeneralMqttConnection the state moves from WAIT_START through WAIT_CONNECTING and
	 * CONNECTING to CONNECTED, then to STOPPING and STOPED after stop.
	 */
	public static final int STATE_WAIT_START = 0;
	public static final int STATE_WAIT_CONNECTING = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_STOPPING = 4;
	public static final int STATE_STOPED = 5;

	String getName();

	String getBrokerUri();

	/**
	 * GeneralMqttConnection returns the same value here as from getBrokerUri.
	 */
	@Deprecated
	String getServerUri();

	String getClientId();

	String[] getTopic();

	String getConnectionType();

	int getAliveInterval();

	int getState();

	void start(Context context, MqttClientPersistence persistence);

	void subscribe(String[] topicFilters);

	void unsubscribe(String[] topicFilters);

	void stop();

	void publish(String msg) throws MqttPersistenceException, MqttException;
}
