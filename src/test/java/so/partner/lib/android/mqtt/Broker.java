package so.partner.lib.android.mqtt;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A mosquitto of the tests' own, on a free loopback port.
 */
class Broker implements AutoCloseable {
    final int port;
    private Process process;

    Broker() throws Exception {
        // Port 0 asks the system for a free port. The socket is closed again so mosquitto can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        start();
    }

    String uri() {
        return "tcp://127.0.0.1:" + port;
    }

    /**
     * Starts mosquitto on the port and waits until it takes connections.
     */
    void start() throws Exception {
        // Output is discarded so mosquitto never blocks on a full pipe.
        process = new ProcessBuilder("mosquitto", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries every 50 ms. After 102 failed attempts, about 5 s, the last connect error is
        // thrown.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    void stop() throws Exception {
        // A paused mosquitto is resumed first, so the termination signal takes effect and waitFor
        // returns.
        signal("CONT");
        process.destroy();
        process.waitFor();
    }

    /**
     * Sends a signal to mosquitto: STOP pauses it with its sockets open, CONT resumes it.
     */
    void signal(String name) throws Exception {
        // This relies on the kill command, so it runs only where one exists.
        new ProcessBuilder("kill", "-" + name, String.valueOf(process.pid())).start().waitFor();
    }

    void publish(String topic, String payload) throws Exception {
        publish(topic, payload, false);
    }

    /**
     * Publishes at QoS 1, so that the broker has routed the message when this returns. A retained
     * message also reaches those who subscribe later.
     */
    void publish(String topic, String payload, boolean retained) throws Exception {
        // A fresh client per call, with in-memory persistence, leaves no state behind.
        MqttClient client = new MqttClient(uri(), MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        client.publish(topic, payload.getBytes(), 1, retained);
        client.disconnect();
        client.close();
    }

    @Override
    public void close() throws Exception {
        stop();
    }
}
