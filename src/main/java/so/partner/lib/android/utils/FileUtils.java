package so.partner.lib.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * The error log in the app's private files directory.
     */
    private static final String LOG_FILE_NAME = "error_log.txt";

    private FileUtils() {
    }

    /**
     * Appends the time and the throwable's stack trace to the error log. A failure to write is
     * only logged, so that reporting an error never raises another one.
     */
    public static synchronized void writeMessageToFile(Context context, Throwable throwable) {
        // The method is synchronized so two threads' traces never mix in the file. The true flag
        // appends, keeping earlier entries. The writer is closed even when printing fails.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), LOG_FILE_NAME), true))) {
            writer.println(new Date());
            throwable.printStackTrace(writer);
        } catch (Exception e) {
            // This goes to Log directly, so a failed write never calls back into this method.
            Log.e(TAG, "writeMessageToFile fail", e);
        }
    }
}
