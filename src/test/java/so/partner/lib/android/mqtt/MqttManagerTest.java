/*
 * Tests MqttManager's bookkeeping: what getConnections reads back once the live table is gone, the
 * limit of three connections, refusal of a name that is already taken, and the calls with an empty
 * name or the deprecated connect. host.run(0) hands the started intents to the service and runs
 * only what is due now, so no test waits on the broker.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.util.Hashtable;

import org.junit.Test;

public class MqttManagerTest extends BrokerTestCase {

    @Test
    public void getConnectionsListsTheStoredConnectionsAsACopy() throws Exception {
        MqttManager.connect(app, "partner", broker.uri(), "key", "client", new String[]{"news"}, 60);
        MqttManager.connect(app, "general", broker.uri(), "general-client", new String[]{"chat"}, 30);
        host.run(0);
        // With the live table dropped, getConnections has to answer from what was stored.
        forgetConnections();

        Hashtable<String, MqttConnection> connections = MqttManager.getConnections(app);
        assertEquals("partner", connections.get("partner").getConnectionType());
        assertEquals("general", connections.get("general").getConnectionType());
        // The keep-alive given to connect comes back unchanged; 30 here tells it apart from the
        // partner's 60.
        assertEquals(30, connections.get("general").getAliveInterval());

        // Clearing the returned table leaves the next call at 2, so each call hands out a table of
        // its own.
        connections.clear();
        assertEquals(2, MqttManager.getConnections(app).size());
    }

    @Test
    public void aFourthConnectionAndATakenNameAreRefused() throws Exception {
        for (String name : new String[]{"one", "two", "three"}) {
            MqttManager.connect(app, name, broker.uri(), "key", name, null, 60);
        }
        host.run(0);
        MqttConnection one = live("one");

        // The same name pointed at another address. The test expects this to be ignored, so the
        // live object and the stored URI stay as they were.
        MqttManager.connect(app, "one", "tcp://127.0.0.1:1", "key", "other", null, 60);
        // A fourth connection, made through the keyless connect; it must not come up or be stored.
        MqttManager.connect(app, "four", broker.uri(), "four", null, 60);
        host.run(0);

        assertSame(one, live("one"));
        assertNull(live("four"));
        Hashtable<String, MqttConnection> stored = new MqttConnectionsDB(app).getMqttConnections();
        assertEquals(3, stored.size());
        assertEquals(broker.uri(), stored.get("one").getBrokerUri());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void anEmptyNameStartsNothingAndTheDeprecatedConnectKeepsAliveFor600Seconds() {
        MqttManager.connect(app, "", broker.uri(), "key", "client", null);
        MqttManager.connect(app, "", broker.uri(), "key", "client", null, 60);
        MqttManager.connect(app, "", broker.uri(), "client", null, 60);
        MqttManager.subscribe(app, "", new String[]{"news"});
        MqttManager.unsubscribe(app, "", new String[]{"news"});
        MqttManager.disconnect(app, "");
        // None of the empty-name calls above may start the service.
        assertNull(shadowOf(app).getNextStartedService());

        MqttManager.connect(app, "old", broker.uri(), "key", "client", null);
        host.run(0);
        // The deprecated six-argument connect stores a keep-alive of 600.
        assertEquals(600, new MqttConnectionsDB(app).getMqttConnections().get("old").getAliveInterval());
    }
}
