package so.partner.lib.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * Static device lookups only; no instances.
 */
public class DeviceInfoUtils {

    private DeviceInfoUtils() {
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no default network, for example in airplane mode.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The hardware serial, or null where the device gives none, so that the caller falls back to
     * the Android id.
     */
    @SuppressWarnings("deprecation")
    public static String getFactoryFixedDeviceUniqueId(Context context) {
        String serial = Build.SERIAL;
        // Build.UNKNOWN is what a device reports when it hides its serial. It counts as no serial,
        // the same as null or "".
        if (Utils.isStrEmpty(serial) || Build.UNKNOWN.equals(serial)) {
            return null;
        }
        return serial;
    }
}
