/*
 * Gives each MQTT test a fresh mosquitto on a free port, an AndroidHost and a registered Events
 * receiver that turns each callback into a line in the shared events list. After the test it stops
 * the live connections, then the broker. Subclasses drive MqttManager and then call awaitEvent or
 * awaitLog. These pump the host until the line or the log shows up, or TIMEOUT runs out.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test gets its own mosquitto, an Android host and the app's receiver, whose events are kept
 * as lines such as "connected demo" or "message demo news hello".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrokerTestCase {
    /**
     * Upper bound in milliseconds on each wait made through awaitEvent, awaitLog and the
     * subclasses' runUntil calls.
     */
    static final long TIMEOUT = 15000;

    Broker broker;
    AndroidHost host;
    Application app;
    /**
     * Copy-on-write, so a runUntil condition can read or iterate the list while events are being
     * added, without a ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    static class Events extends MqttReceiver {
        private final List<String> events;

        Events(List<String> events) {
            this.events = events;
        }

        @Override
        protected void onMessage(Context context, String name, String topic, byte[] payload) {
            // The payload is turned into text with the platform's default charset.
            events.add("message " + name + " " + topic + " " + new String(payload));
        }

        @Override
        protected void onError(Context context, String name, String errorCode) {
            events.add("error " + name + " " + errorCode);
        }

        @Override
        protected void onConnected(Context context, String name) {
            events.add("connected " + name);
        }

        @Override
        protected void connectionLost(Context context, String name) {
            events.add("lost " + name);
        }
    }

    @Before
    public void startBrokerAndHost() throws Exception {
        broker = new Broker();
        host = new AndroidHost();
        app = host.app;
        host.register(new Events(events));
    }

    @After
    public void stopConnectionsAndBroker() throws Exception {
        // Connections are stopped while the broker still runs; the broker is closed after them.
        forgetConnections();
        broker.close();
    }

    /**
     * Stops the live connections and drops MqttManager's table, as when the process ends; the
     * database stays.
     */
    @SuppressWarnings("unchecked")
    static void forgetConnections() throws Exception {
        Field field = MqttManager.class.getDeclaredField("connections");
        field.setAccessible(true);
        Hashtable<String, MqttConnection> live = (Hashtable<String, MqttConnection>) field.get(null);
        if (live != null) {
            for (MqttConnection connection : live.values()) {
                // A connection still waiting to start is left as it is; every other one is
                // stopped.
                if (connection.getState() != MqttConnection.STATE_WAIT_START) {
                    connection.stop();
                }
            }
        }
        // Nulling the static field leaves no old connection objects for later MqttManager calls to
        // find, so those calls see only what is stored.
        field.set(null, null);
    }

    void awaitEvent(String event) throws InterruptedException {
        assertTrue("no '" + event + "' in " + events, host.runUntil(() -> events.contains(event), TIMEOUT));
    }

    /**
     * Waits until the library has logged the message under the tag the given number of times.
     */
    void awaitLog(String tag, String message, int times) throws InterruptedException {
        // Counts the log lines under the tag that start with the message, so text after the
        // message still matches. With times 2, two such lines are needed.
        assertTrue("no '" + message + "' logged",
                host.runUntil(() -> ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(message)).count() >= times, TIMEOUT));
    }

    MqttConnection live(String name) {
        // Reads MqttManager's writable live table rather than a fresh database read, so the test
        // gets the very object the library drives.
        return MqttManager.getWritableConnections(app).get(name);
    }
}
