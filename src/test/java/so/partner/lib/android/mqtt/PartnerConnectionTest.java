package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttMessage;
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

    @Test
    public void connectionWithNoTopicsIsConnectedAndTakesALaterSubscribe() throws Exception {
        MqttManager.connect(app, "demo", broker.uri(), "key", "client", null, 60);
        awaitEvent("connected demo");

        MqttManager.subscribe(app, "demo", new String[]{"alerts"});
        awaitLog("PartnerMqttConnection", "demo : mqtt subscribe success", 1);
        broker.publish("alerts", "fire");
        awaitEvent("message demo alerts fire");
    }

    /**
     * The server answers SUCCEED for the message key "yes" and FAIL for any other.
     */
    @Test
    public void alwaysMessageIsBroadcastOnlyAfterTheServerConfirmsIt() throws Exception {
        List<String> paths = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("{\"code\":\"" + (path.endsWith("/yes") ? "SUCCEED" : "FAIL") + "\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            paths.add(exchange.getRequestMethod() + " " + path);
        });
        server.start();
        try {
            MqttManager.connect(app, "demo", "http://127.0.0.1:" + server.getAddress().getPort(), "key", "client", new String[]{"pp-push/client/#"}, 60);
            host.run(0);
            MqttConnection connection = live("demo");

            connection.messageArrived("pp-push/client/news", new MqttMessage("{\"always\":true,\"msgKey\":\"no\"}".getBytes()));
            assertTrue(host.runUntil(() -> paths.contains("POST /api/v2/response/client/no"), TIMEOUT));
            host.runUntil(() -> false, 500);
            assertTrue(events.isEmpty());

            connection.messageArrived("pp-push/client/news", new MqttMessage("{\"always\":true,\"msgKey\":\"yes\"}".getBytes()));
            awaitEvent("message demo news {\"always\":true,\"msgKey\":\"yes\"}");
            assertEquals(1, events.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void disconnectRemovesTheConnectionAndEndsItsMessages() throws Exception {
        MqttManager.connect(app, "demo", broker.uri(), "key", "client", new String[]{"news"}, 60);
        awaitEvent("connected demo");
        MqttConnection connection = live("demo");

        MqttManager.disconnect(app, "demo");
        assertTrue(host.runUntil(() -> connection.getState() == MqttConnection.STATE_STOPED, TIMEOUT));
        assertNull(live("demo"));
        assertFalse(new MqttConnectionsDB(app).getMqttConnections().containsKey("demo"));

        broker.publish("news", "late");
        host.runUntil(() -> false, 500);
        assertFalse(events.contains("message demo news late"));
    }
}
