package so.partner.lib.android.utils;

public class Utils {

    private Utils() {
    }

    /**
     * True for null and for "".
     */
    public static boolean isStrEmpty(String str) {
        // A string of spaces is not empty.
        return str == null || str.length() == 0;
    }

    /**
     * True when exactly one of the two is true.
     */
    public static boolean XOR(boolean a, boolean b) {
        // On booleans, != is exclusive or.
        return a != b;
    }
}
