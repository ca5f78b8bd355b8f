/*
 * Sends MQTT keep-alive pings for one connection on AlarmManager alarms, so pings still go out
 * while the device sleeps. The Paho client calls init, then start, which registers the alarm
 * receiver and sets the first alarm one keep-alive interval away; later alarms are set only
 * through schedule. On each alarm the receiver asks ClientComms to check for activity, holds a
 * wake lock, and polls the returned token every 100 ms for up to min(keepAlive, 5000) ms. Two
 * failures in a row stop the sender and report the connection as lost to the owning
 * MqttConnection.
 */
package so.partner.lib.android.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

import so.partner.lib.android.dev.Logger;
import so.partner.lib.android.os.CountDownTimer;
import so.partner.lib.android.utils.FileUtils;

class AlarmPingSender implements MqttPingSender {

    private static final String TAG = AlarmPingSender.class.getSimpleName();

    private static final String PING_SENDER = MqttService.TAG + "_" + TAG;

    /**
     * Message of the Throwable passed to MqttConnection.connectionLost when pings fail, so callers
     * can tell this cause apart.
     */
    static final String PING_FAILED = "ping failed";

    /**
     * Extra delay in milliseconds added to every scheduled ping alarm.
     */
    private static final int SAFE_PING_DELAY = 100;

    private final MqttConnection mConnection;

    private final String wakeLockTag;

    private final String mConnectionName;

    private final String mBroadcastAction;

    private final Context mContext;

    /**
     * Volatile because the alarm receiver, the timer callbacks and the client thread all read it;
     * stop and failure reporting check it first.
     */
    private volatile boolean mHasStarted;

    /**
     * Never cleared in this class, so one sender reports a lost connection at most once.
     */
    private volatile boolean mIsConnectionLost;

    private ClientComms mComms;

    /**
     * Counts consecutive failures; a completed ping token resets it to zero.
     */
    private int mFailCount;

    /**
     * Used only to log the time between alarms.
     */
    private long mLastPingTime;

    private AlarmManager mAlarmManager;

    private PendingIntent mPendingIntent;

    private BroadcastReceiver mAlarmReceiver;

    private PowerManager.WakeLock wakelock;

    AlarmPingSender(Context context, MqttConnection connection) {
        if (context == null) {
            throw new IllegalArgumentException("context can be null.");
        }
        mContext = context;
        mConnection = connection;
        // The connection must be non-null. Its name goes into the broadcast action and the
        // wake-lock tag, so each connection gets its own alarm, for example PING_SENDER + "_c1"
        // for a connection named "c1".
        mConnectionName = connection.getName();
        mBroadcastAction = PING_SENDER + "_" + mConnectionName;
        wakeLockTag = TAG + "_WakeLock_" + mConnectionName;
        mHasStarted = false;
        mIsConnectionLost = false;
        mFailCount = 0;
    }

    @Override
    public void init(ClientComms comms) {
        Logger.i(TAG, "Init AlarmPingSender : " + mConnectionName);
        mComms = comms;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mAlarmReceiver = new AlarmReceiver();
        Intent intent = new Intent(mBroadcastAction);
        intent.addCategory(mContext.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT is enough because the action already differs per
        // connection.
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void start() {
        Logger.i(TAG, "Start AlarmPingSender : " + mConnectionName);

        IntentFilter intentFilter = new IntentFilter(mBroadcastAction);
        intentFilter.addCategory(mContext.getPackageName());
        // The filter needs the same action and category as the alarm intent, or the broadcast
        // won't match. It is registered before the first alarm is set.
        mContext.registerReceiver(mAlarmReceiver, intentFilter);

        mHasStarted = true;
        // Seeds the elapsed-time log for the first alarm.
        mLastPingTime = System.currentTimeMillis();
        schedule(mComms.getKeepAlive());
    }

    @Override
    public void stop() {
        // The guard makes repeated stop calls harmless, so the receiver is unregistered only once.
        if (mHasStarted) {
            mHasStarted = false;
            mAlarmManager.cancel(mPendingIntent);
            try {
                Logger.i(TAG, "Unregister alarmreceiver : " + mBroadcastAction);
                mContext.unregisterReceiver(mAlarmReceiver);
            } catch (IllegalArgumentException e) {
                FileUtils.writeMessageToFile(mContext, e);
            }
            Logger.i(TAG, "Stop AlarmPingSender : " + mConnectionName);
        }
    }

    @Override
    public void schedule(long delayInMilliseconds) {
        // Reusing the same PendingIntent replaces any pending alarm. For example, with a 60000 ms
        // keep-alive the alarm fires at now + 60100 ms wall-clock time and wakes the device.
        mAlarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + delayInMilliseconds + SAFE_PING_DELAY,
                mPendingIntent
        );
    }

    private class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long currentTimeMillis = System.currentTimeMillis();
            long elapsedTimeFromLastPing = currentTimeMillis - mLastPingTime;

            Logger.i(TAG, "Elapsed time from last ping : " + elapsedTimeFromLastPing);

            mLastPingTime = currentTimeMillis;

            final IMqttToken token = mComms.checkForActivity();
            // A null token is counted as a failed ping.
            if (token == null) {
                Logger.e(TAG, "Ping Send Failed");
                onCheckForActivityFailed();
            } else {
                Logger.i(TAG, "Ping Sended");
                // The wake lock is created once and reused; it keeps the CPU awake while the ping
                // response is awaited.
                if (wakelock == null) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                }
                wakelock.acquire();
                // The wait window is capped at 5 s: a 60000 ms keep-alive gives 5000 ms of 100 ms
                // polls, and a 3000 ms keep-alive gives 3000 ms.
                new CountDownTimer(Math.min(mComms.getKeepAlive(), 5000), 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (token.isComplete()) {
                            mFailCount = 0;
                            this.cancel();
                            Logger.i(TAG, "Success Ping. Elapsed time : " + (System.currentTimeMillis() - currentTimeMillis));
                            // On early success the wake lock is released at once instead of at the
                            // end of the window.
                            if (wakelock != null && wakelock.isHeld()) {
                                wakelock.release();
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The last check decides the outcome; a token still incomplete at this
                        // point counts as a failure.
                        if (token.isComplete()) {
                            mFailCount = 0;
                            Logger.i(TAG, "Success Ping. Elapsed time : " + (System.currentTimeMillis() - currentTimeMillis));
                        } else {
                            Logger.e(TAG, "Failure Ping. Elapsed time : " + (System.currentTimeMillis() - currentTimeMillis));
                            onCheckForActivityFailed();
                        }
                        // isHeld guards against releasing a lock that onTick already released on
                        // success.
                        if (wakelock != null && wakelock.isHeld()) {
                            wakelock.release();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Synchronized because it is reached both from the receiver and from the timer callback. One
     * failure is let pass; the second in a row reports the connection lost, and only once. A
     * stopped sender reports nothing: Paho stops it when it drops the connection itself, and
     * reports that loss.
     */
    private synchronized void onCheckForActivityFailed() {
        if (mHasStarted && !mIsConnectionLost && ++mFailCount > 1) {
            mIsConnectionLost = true;
            // Stopping first cancels the alarm and unregisters the receiver before the loss is
            // reported.
            stop();
            mConnection.connectionLost(new Throwable(PING_FAILED));
        }
    }
}
