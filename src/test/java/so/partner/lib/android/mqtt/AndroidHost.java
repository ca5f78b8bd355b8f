package so.partner.lib.android.mqtt;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part around the library under Robolectric: it creates MqttService on the first
 * intent that starts it and hands it every started intent, sends the connectivity broadcast that a
 * device sends to a newly registered receiver, sends the alarms that fall due and runs the main
 * looper.
 */
class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<MqttService> service;
    /**
     * Kept by identity, so each registration gets the connectivity broadcast once, however often
     * run is called.
     */
    private final Set<ShadowApplication.Wrapper> announced = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Registers the app's receiver as its manifest would: for the event action, with the app's
     * package as category.
     */
    void register(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(MqttReceiver.ACTION_MQTT_EVENT);
        filter.addCategory(app.getPackageName());
        app.registerReceiver(receiver, filter);
    }

    /**
     * Does what Android would do in the next stretch of the given length.
     */
    void run(long millis) {
        Intent intent;
        // Every queued start is handed over in order. The service is created once and then kept,
        // as Android keeps a running service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MqttService.class).create();
            }
            service.get().onStartCommand(intent, 0, 0);
        }
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // add returns false for a receiver already announced, so later runs skip it.
            if (wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) && announced.add(wrapper)) {
                wrapper.broadcastReceiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm;
        // Due alarms fire in trigger order up to the wall clock. An alarm that sets itself again
        // for later ends the loop.
        while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
            alarms.fireAlarm(alarm);
        }
        // Alarms are compared with the wall clock. The looper runs on its own clock, which idleFor
        // moves on by the given stretch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs Android in step with the clock until the condition holds, for at most the given time.
     */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is wall-clock time. With 50 ms stretches and 50 ms sleeps, a 15000 ms
        // timeout allows about 150 rounds.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            run(50);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The real sleep lets Paho's own threads do their network work between rounds.
            Thread.sleep(50);
        }
    }
}
