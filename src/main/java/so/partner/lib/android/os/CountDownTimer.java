package so.partner.lib.android.os;

/**
 * Android's CountDownTimer under the library's own name.
 */
public abstract class CountDownTimer extends android.os.CountDownTimer {

    /**
     * Both times are in milliseconds, as Android's timer takes them.
     */
    public CountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
