package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PartnerConnectionTest extends BrokerTestCase {

    @Test
    public void connectStoresTheConnectionSubscribesAndReportsConnected() throws Exception {
        MqttManager.connect(app, "demo", broker.uri(), "key", "client", new String[]{"pp-push/client/#"}, 60);
        awaitEvent("connected demo");

        MqttConnection stored = new MqttConnectionsDB(app).getMqttConnections().get("demo");
        assertEquals("partner", stored.getConnectionType());
        assertArrayEquals(new String[]{"pp-push/client/#"}, stored.getTopic());
        assertEquals(60, stored.getAliveInterval());

        broker.publish("pp-push/client/news", "hello");
        awaitEvent("message demo news hello");
    }
}
