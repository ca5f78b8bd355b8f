/*
 * Tests connections made with a key, which are stored with type partner and log under
 * PartnerMqttConnection. Besides the broker, two tests bring servers of their own. One is an HTTP
 * server that confirms or refuses messages. The other is a socket server that refuses each
 * CONNECT, which shows how the connection treats those answers. Most tests connect, wait for the
 * receiver's event line and then check delivery, the stored row or the live table.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

public class PartnerConnectionTest extends BrokerTestCase {

    @Test
    public void connectStoresTheConnectionSubscribesAndReportsConnected() throws Exception {
        // A wildcard under pp-push/client/, which this test and the next checks rely on.
        MqttManager.connect(app, "demo", broker.uri(), "key", "client", new String[]{"pp-push/client/#"}, 60);
        awaitEvent("connected demo");

        MqttConnection stored = new MqttConnectionsDB(app).getMqttConnections().get("demo");
        assertEquals("partner", stored.getConnectionType());
        assertArrayEquals(new String[]{"pp-push/client/#"}, stored.getTopic());
        assertEquals(60, stored.getAliveInterval());

        broker.publish("pp-push/client/news", "hello");
        // The event's topic is "news": the test expects the pp-push/client/ prefix to be removed
        // before the message reaches the receiver.
        awaitEvent("message demo news hello");
    }

    @Test
    public void connectionWithNoTopicsIsConnectedAndTakesALaterSubscribe() throws Exception {
        MqttManager.connect(app, "demo", broker.uri(), "key", "client", null, 60);
        awaitEvent("connected demo");
        // With no topics, publish must return without throwing.
        live("demo").publish("nowhere");

        MqttManager.subscribe(app, "demo", new String[]{"alerts"});
        // One success line is enough, as there was no topic to subscribe at connect.
        awaitLog("PartnerMqttConnection", "demo : mqtt subscribe success", 1);
        broker.publish("alerts", "fire");
        awaitEvent("message demo alerts fire");
    }

    /**
     * The broker pauses under a subscribe, so it fails when the connection is lost; it is put back
     * and done once a new broker takes the connection.
     */
    @Test
    public void aSubscribeThatFailsWithTheConnectionIsDoneAfterTheReconnect() throws Exception {
        // Keep-alive 1, so that the frozen broker is noticed within the wait.
        MqttManager.connect(app, "demo", broker.uri(), "key", "client", new String[]{"a"}, 1);
        awaitEvent("connected demo");

        // The broker is frozen before the subscribe, so the subscribe cannot be answered and fails
        // when the connection is lost.
        broker.signal("STOP");
        MqttManager.subscribe(app, "demo", new String[]{"b"});
        awaitLog("PartnerMqttConnection", "demo : mqtt subscribe fail", 1);
        // A fresh broker on the same port; after the reconnect the stored "b" is subscribed.
        broker.stop();
        broker.start();
        // Retained, so the message still reaches a subscription made after this publish.
        broker.publish("b", "1", true);
        awaitEvent("message demo b 1");
    }

    @Test
    public void publishReachesEachOfTheConnectionsTopics() throws Exception {
        MqttManager.connect(app, "demo", broker.uri(), "key", "client", new String[]{"a", "b"}, 60);
        awaitEvent("connected demo");

        // publish sends the payload to each stored topic; both come back because the connection
        // subscribes to "a" and "b".
        live("demo").publish("hi");
        awaitEvent("message demo a hi");
        awaitEvent("message demo b hi");
    }

    /**
     * The server answers SUCCEED for the message key "yes" and FAIL for any other.
     */
    @Test
    public void alwaysMessageIsBroadcastOnlyAfterTheServerConfirmsIt() throws Exception {
        // Each request is recorded as method and path. It is added only after the reply has been
        // closed, so a listed path means its answer was sent.
        List<String> paths = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The answer is the same small JSON object for every path; only the code value depends
            // on the last path segment.
            byte[] body = ("{\"code\":\"" + (path.endsWith("/yes") ? "SUCCEED" : "FAIL") + "\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            paths.add(exchange.getRequestMethod() + " " + path);
        });
        server.start();
        try {
            // The HTTP server's address is given as the broker URI. The test expects the
            // confirmation POST to reach it, and it feeds messages through messageArrived directly
            // rather than over MQTT.
            MqttManager.connect(app, "demo", "http://127.0.0.1:" + server.getAddress().getPort(), "key", "client", new String[]{"pp-push/client/#"}, 60);
            host.run(0);
            MqttConnection connection = live("demo");

            // always true with key "no": the POST goes to /api/v2/response/client/no, the server
            // answers FAIL, and no event may follow.
            connection.messageArrived("pp-push/client/news", new MqttMessage("{\"always\":true,\"msgKey\":\"no\"}".getBytes()));
            assertTrue(host.runUntil(() -> paths.contains("POST /api/v2/response/client/no"), TIMEOUT));
            // A further half second gives a late broadcast time to show up before events is
            // checked for emptiness.
            host.runUntil(() -> false, 500);
            assertTrue(events.isEmpty());

            // With key "yes" the server answers SUCCEED. The whole JSON payload is then broadcast,
            // and it is the only event of the test.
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
        // Waits on the held object, because live("demo") returns null once the connection is
        // removed.
        assertTrue(host.runUntil(() -> connection.getState() == MqttConnection.STATE_STOPED, TIMEOUT));
        assertNull(live("demo"));
        assertFalse(new MqttConnectionsDB(app).getMqttConnections().containsKey("demo"));

        // A message published after the disconnect must not reach the receiver, even after half a
        // second.
        broker.publish("news", "late");
        host.runUntil(() -> false, 500);
        assertFalse(events.contains("message demo news late"));
    }

    /**
     * A server of the test's own reads each CONNECT packet and answers CONNACK with return code
     * 240, leaving the socket open; Paho tries MQTT 3.1.1 and then 3.1, so it answers both.
     */
    @Test
    public void bannedConnectionIsReportedAndRemovedWhileTheOthersStay() throws Exception {
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        // A listening socket of the test's own on the loopback address, with a backlog of 2.
        try (ServerSocket banning = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // Serves one accepted connection after another until closing the server socket makes
            // accept throw.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = banning.accept();
                        accepted.add(socket);
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        // Skips the first byte, then reads a one-byte length and that many bytes.
                        in.readUnsignedByte();
                        in.readFully(new byte[in.readUnsignedByte()]);
                        // Sends the reply that the method's comment describes and leaves the
                        // socket open.
                        socket.getOutputStream().write(new byte[]{0x20, 0x02, 0x00, (byte) 0xF0});
                    }
                } catch (IOException closed) {
                    // The server socket is closed when the test ends.
                }
            }).start();

            // A healthy connection comes up first, to check that refusing another leaves it alone.
            MqttManager.connect(app, "other", broker.uri(), "key", "client", new String[]{"news"}, 60);
            awaitEvent("connected other");
            MqttManager.connect(app, "banned", "tcp://127.0.0.1:" + banning.getLocalPort(), "key", "banned", new String[]{"news"}, 60);
            // The refusal reaches the receiver as the error code CONNACK_BANNED.
            awaitEvent("error banned CONNACK_BANNED");

            // The refused connection must leave both the connections table and the database, while
            // "other" stays in both.
            assertTrue(host.runUntil(() -> !MqttManager.getConnections(app).containsKey("banned"), TIMEOUT));
            assertTrue(MqttManager.getConnections(app).containsKey("other"));
            Hashtable<String, MqttConnection> stored = new MqttConnectionsDB(app).getMqttConnections();
            assertFalse(stored.containsKey("banned"));
            assertTrue(stored.containsKey("other"));
        } finally {
            // The accepted sockets are closed here; the server socket is closed by
            // try-with-resources, which ends the serving thread.
            for (Socket socket : accepted) {
                socket.close();
            }
        }
    }
}
