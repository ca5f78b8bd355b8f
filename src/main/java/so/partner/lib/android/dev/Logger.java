/*
 * Static pass-throughs that hand each tag and message, plus an optional throwable, unchanged to
 * the android.util.Log call of the same level.
 */
package so.partner.lib.android.dev;

import android.util.Log;

/**
 * The library's log calls, written to android.util.Log.
 */
public class Logger {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
