/*
 * Thin wrappers over android.util.Log that all check one static switch before writing.
 */
package cleaner.brk.security5.stats;

import android.util.Log;

public class Logger {
    /**
     * Shared by every method; when false, all logging is skipped.
     */
    private static boolean isLog = true;

    public static void d(String tag, String msg) {
        if (isLog) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isLog) {
            Log.e(tag, msg);
        }
    }

    public static void error(Exception ex) {
        if (isLog) {
            // Depth 2 tags the message with the file, line and method that called error.
            d("error", CallerInfo.getFileLineMethod(2) + ex.getMessage());
        }
    }

    public static void i(String tag, String msg) {
        if (isLog) {
            Log.i(tag, msg);
        }
    }

    public static void logDebug(String tag, String msg) {
        d(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        i(tag, msg);
    }

    public static void logError(String tag, String msg) {
        e(tag, msg);
    }

}
