/*
 * Tests connections made without a key, which log under GeneralMqttConnection. It covers delivery
 * with the full topic, publishing to every stored topic, subscribe and unsubscribe kept in step
 * with the database, and a subscribe that fails with the connection and is done after the
 * reconnect. Readiness is judged by the live connection's state rather than by an event line.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeneralConnectionTest extends BrokerTestCase {

    private static final String TAG = "GeneralMqttConnection";

    /**
     * Connects the connection named general with keep-alive 60 and waits until its live state is
     * STATE_CONNECTED.
     */
    private void connect(String... topics) throws InterruptedException {
        MqttManager.connect(app, "general", broker.uri(), "general-client", topics, 60);
        assertTrue(host.runUntil(() -> live("general").getState() == MqttConnection.STATE_CONNECTED, TIMEOUT));
    }

    @Test
    public void messageOnASubscribedTopicArrivesWithItsFullTopic() throws Exception {
        connect("sensors/#");

        // A wildcard match: the event must carry the whole published topic, with no prefix
        // stripped.
        broker.publish("sensors/kitchen/temperature", "21");
        awaitEvent("message general sensors/kitchen/temperature 21");
    }

    @Test
    public void publishReachesEachOfTheConnectionsTopicsAndNoneWithoutTopics() throws Exception {
        connect("chat", "news");

        // publish sends the payload to each of the connection's own topics; both come back because
        // it subscribes to both.
        MqttManager.getConnections(app).get("general").publish("hi");
        awaitEvent("message general chat hi");
        awaitEvent("message general news hi");

        // A connection with no topics: its publish must return without throwing, and nothing is
        // asserted about delivery.
        MqttManager.connect(app, "silent", broker.uri(), "silent-client", null, 60);
        assertTrue(host.runUntil(() -> live("silent").getState() == MqttConnection.STATE_CONNECTED, TIMEOUT));
        live("silent").publish("nothing");
    }

    @Test
    public void subscribeAndUnsubscribeOnALiveConnectionFollowTheStoredTopics() throws Exception {
        connect("a");

        MqttManager.subscribe(app, "general", new String[]{"b"});
        // Two success lines are needed: one from subscribing "a" at connect and one from the
        // subscribe of "b".
        awaitLog(TAG, "general : mqtt subscribe success", 2);
        // The stored order of the topics is not fixed, so they are sorted before they are
        // compared.
        assertArrayEquals(new String[]{"a", "b"}, sorted(new MqttConnectionsDB(app).getMqttConnections().get("general").getTopic()));
        broker.publish("b", "1");
        awaitEvent("message general b 1");

        MqttManager.unsubscribe(app, "general", new String[]{"a"});
        awaitLog(TAG, "general : mqtt unsubscribe success", 1);
        assertArrayEquals(new String[]{"b"}, new MqttConnectionsDB(app).getMqttConnections().get("general").getTopic());
        broker.publish("a", "2");
        broker.publish("b", "3");
        awaitEvent("message general b 3");
        // Checked only after "b 3" has arrived, which was published after "a 2".
        assertFalse(events.contains("message general a 2"));
    }

    /**
     * The broker pauses under a subscribe, so it fails when the connection is lost; it is put back
     * and done once a new broker takes the connection.
     */
    @Test
    public void aSubscribeThatFailsWithTheConnectionIsDoneAfterTheReconnect() throws Exception {
        // Keep-alive 1, so that the frozen broker is noticed within the wait.
        MqttManager.connect(app, "general", broker.uri(), "general-client", new String[]{"a"}, 1);
        assertTrue(host.runUntil(() -> live("general").getState() == MqttConnection.STATE_CONNECTED, TIMEOUT));

        broker.signal("STOP");
        MqttManager.subscribe(app, "general", new String[]{"b"});
        awaitLog(TAG, "general : mqtt subscribe fail", 1);
        // A fresh broker on the same port; the connection reconnects to it and the failed
        // subscribe of "b" is done then.
        broker.stop();
        broker.start();
        // Retained, so the message reaches the subscription even if the subscription is made only
        // after this publish.
        broker.publish("b", "1", true);
        awaitEvent("message general b 1");
    }

    /**
     * Sorts the given array in place and returns that same array.
     */
    private static String[] sorted(String[] topics) {
        java.util.Arrays.sort(topics);
        return topics;
    }
}
