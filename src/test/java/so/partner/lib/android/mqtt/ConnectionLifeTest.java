/*
 * Tests how a connection lives on over time: pings sent when their AlarmManager alarm falls due,
 * loss when the broker stops answering, reconnect after a broker restart, restart of the stored
 * connections after boot, and what MqttService does when it is destroyed. Alarms are found in
 * Robolectric's shadow alarm list by the component or action of their intent.
 */
package so.partner.lib.android.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ConnectionLifeTest extends BrokerTestCase {

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Matches by component class name when the alarm's intent names a component, and by action
     * otherwise; the caller passes null for the key it does not use. Returns the first match, or
     * null when none matches.
     */
    private ScheduledAlarm alarmFor(String component, String action) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null ? intent.getComponent().getClassName().equals(component) : action.equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void pingsGoOutWhenTheirAlarmFallsDueAndAnUnansweredPingLosesTheConnection() throws Exception {
        // The last argument is the keep-alive interval; 1 puts the first ping alarm due within the
        // test's wait.
        MqttManager.connect(app, "demo", broker.uri(), "key", "client", null, 1);
        awaitEvent("connected demo");
        String pingAction = "MqttService_AlarmPingSender_demo";
        // Kept so that its trigger time can be compared with the alarm scheduled after the ping.
        ScheduledAlarm first = alarmFor(null, pingAction);
        assertNotNull(first);

        awaitLog("AlarmPingSender", "Success Ping", 1);
        // A later trigger time than the first alarm shows that a new ping alarm was set after the
        // successful ping.
        assertTrue(alarmFor(null, pingAction).getTriggerAtMs() > first.getTriggerAtMs());

        // STOP freezes mosquitto with its socket still open, so the loss has to come from an
        // unanswered ping rather than a closed socket.
        broker.signal("STOP");
        awaitEvent("lost demo");
        // Three more seconds with the broker frozen check that the loss is reported just once, not
        // again on each later alarm.
        host.runUntil(() -> false, 3000);
        assertEquals(1, Collections.frequency(events, "lost demo"));
    }

    /**
     * A subscribe between two pings is traffic, so the next alarm finds no ping due: that is no
     * failed ping, and one failed ping alone does not lose the connection.
     */
    @Test
    public void anAlarmThatFindsNoPingDueKeepsTheConnection() throws Exception {
        MqttManager.connect(app, "demo", broker.uri(), "key", "client", null, 2);
        awaitEvent("connected demo");
        // Half a second with no traffic, so that the subscribe below lands between two pings.
        host.runUntil(() -> false, 500);

        MqttManager.subscribe(app, "demo", new String[]{"news"});
        // The alarm after the subscribe logs a failed ping; the next one succeeds, and no loss may
        // be reported.
        awaitLog("AlarmPingSender", "Ping Send Failed", 1);
        awaitLog("AlarmPingSender", "Success Ping", 1);
        assertFalse(events.contains("lost demo"));
    }

    @Test
    public void aLostConnectionIsReportedAndComesBackWithTheBroker() throws Exception {
        MqttManager.connect(app, "demo", broker.uri(), "key", "client", new String[]{"pp-push/client/#"}, 60);
        awaitEvent("connected demo");

        // stop ends the mosquitto process, so the socket closes at once, unlike the STOP signal.
        broker.stop();
        awaitEvent("lost demo");
        // The host runs for 1.5 seconds with nothing listening before the broker restarts on the
        // same port.
        host.runUntil(() -> false, 1500);
        broker.start();
        // A second "connected demo" marks the reconnect. The publish after it checks that the
        // stored topic filter was subscribed again.
        assertTrue(host.runUntil(() -> Collections.frequency(events, "connected demo") == 2, TIMEOUT));
        broker.publish("pp-push/client/news", "back");
        awaitEvent("message demo news back");
    }

    @Test
    public void afterBootTheServiceStartsEveryStoredConnection() throws Exception {
        // Rows written straight to the database, one with a key and one without, with no
        // MqttManager call and no running service.
        new MqttConnectionsDB(app).addConnection("partner", broker.uri(), "key", "partner-client", new String[]{"news"}, 60);
        new MqttConnectionsDB(app).addConnection("general", broker.uri(), "general-client", new String[]{"chat"}, 60);

        // Hands the boot broadcast to a receiver directly. The next started service must be
        // MqttService, which the host then creates and starts.
        new Events(events).onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MqttService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        awaitEvent("connected partner");
        // The keyless connection is checked through its live state rather than an event line.
        assertTrue(host.runUntil(() -> live("general").getState() == MqttConnection.STATE_CONNECTED, TIMEOUT));
    }

    @Test
    public void theServiceStopsItsConnectionsWhenDestroyedAndSetsItsRestart() throws Exception {
        MqttManager.connect(app, "partner", broker.uri(), "key", "partner-client", null, 60);
        MqttManager.connect(app, "general", broker.uri(), "general-client", null, 60);
        awaitEvent("connected partner");
        // While connections run, the service keeps a repeating alarm on itself every 10000 ms.
        assertEquals(10000, alarmFor(MqttService.class.getName(), null).getIntervalMs());

        long destroyed = System.currentTimeMillis();
        host.service.destroy();
        ScheduledAlarm restart = alarmFor(MqttService.class.getName(), null);
        assertEquals(0, restart.getIntervalMs());
        // After destroy, the service's alarm is one-shot and due 1.5 seconds after destroy, within
        // the time that destroy itself took.
        assertTrue(restart.getTriggerAtMs() >= destroyed + 1500 && restart.getTriggerAtMs() <= System.currentTimeMillis() + 1500);
        assertTrue(host.runUntil(() -> live("partner").getState() == MqttConnection.STATE_STOPED
                && live("general").getState() == MqttConnection.STATE_STOPED, TIMEOUT));
    }
}
