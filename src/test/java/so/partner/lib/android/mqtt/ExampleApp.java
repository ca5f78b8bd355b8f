package so.partner.lib.android.mqtt;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An example app that uses the library, with Robolectric as its Android: AndroidHost plays the
 * device's part. The test command does not run it; the README says how to start it against a
 * mosquitto of your own. System properties: example.broker (tcp://127.0.0.1:1883),
 * example.partnerTopic (pp-push/example-partner/news), example.generalTopic (example/general) and
 * example.seconds (30).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * The app's receiver: it prints each event it gets.
     */
    public static class PrintingReceiver extends MqttReceiver {
        @Override
        protected void onMessage(Context context, String name, String topic, byte[] payload) {
            // The payload is decoded with the default charset.
            System.out.println(name + ": message on '" + topic + "': " + new String(payload));
        }

        @Override
        protected void onError(Context context, String name, String errorCode) {
            System.out.println(name + ": error " + errorCode);
        }

        @Override
        protected void onConnected(Context context, String name) {
            System.out.println(name + ": connected");
        }

        @Override
        protected void connectionLost(Context context, String name) {
            System.out.println(name + ": connection lost");
        }
    }

    @Test
    public void run() throws Exception {
        // The defaults apply when a property is unset.
        String broker = System.getProperty("example.broker", "tcp://127.0.0.1:1883");
        String partnerTopic = System.getProperty("example.partnerTopic", "pp-push/example-partner/news");
        String generalTopic = System.getProperty("example.generalTopic", "example/general");
        long seconds = Long.getLong("example.seconds", 30);

        // The example has its own host, without the test base class or its broker.
        AndroidHost android = new AndroidHost();
        android.register(new PrintingReceiver());
        Context context = android.app;

        // The partner connection takes a key; the general one takes none.
        MqttManager.connect(context, "partner", broker, "example-key", "example-partner", new String[]{partnerTopic}, 60);
        MqttManager.connect(context, "general", broker, "example-general", new String[]{generalTopic}, 60);
        System.out.println("Running for " + seconds + " s against " + broker + "; publish on '" + partnerTopic + "' or '" + generalTopic + "'");
        // The condition never holds, so this drives Android for the full time.
        android.runUntil(() -> false, seconds * 1000);

        MqttManager.disconnect(context, "partner");
        MqttManager.disconnect(context, "general");
        // One more second, so the disconnect intents reach the service before the run ends.
        android.runUntil(() -> false, 1000);
        System.out.println("Disconnected");
    }
}
