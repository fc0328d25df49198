/*
 * Answers screen and storage questions from the application singleton. Display metrics give pixel
 * sizes and dp conversion, the power service gives screen state, and StatFs gives byte counts for
 * the data directory and for each removable volume path from StorageUtils. The three percent
 * methods combine used and total bytes and pass them through one clamping helper.
 */
package cleaner.brk.security5.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.DisplayMetrics;

import cleaner.brk.security5.app.ApplicationEx;

/** Screen size, density and state, and internal / SD-card storage sizes (bytes) and use (0-100). */
public class ScreenUtils {

    private static DisplayMetrics metrics() {
        return ApplicationEx.getInstance().getResources().getDisplayMetrics();
    }

    public static int dp2Px(int dp) {
        // Rounds to the nearest pixel; at density 2.75, 48 dp gives 132 px.
        return Math.round(dp * metrics().density);
    }

    public static int px2Dp(int px) {
        // Rounds too, so a round trip can drift: 100 px at density 2.75 gives 36 dp, which maps
        // back to 99 px.
        return Math.round(px / metrics().density);
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) ApplicationEx.getInstance().getSystemService(Context.POWER_SERVICE);
        // A missing power service reads as screen off.
        return powerManager != null && powerManager.isInteractive();
    }

    public static boolean isScreenLandscape() {
        return ApplicationEx.getInstance().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static long getTotalRomSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getAvailableRomSize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /** Total of the removable volumes; 0 when there is no SD card. */
    public static long getExternalSDCardTotalSize() {
        return StorageUtils.getExternalStorageTotalSize(ApplicationEx.getInstance());
    }

    /** Free space on the removable volumes. */
    public static long getExternalSDCardFreeSize() {
        long free = 0;
        for (String path : StorageUtils.getExternalStoragePaths(ApplicationEx.getInstance())) {
            try {
                free += new StatFs(path).getAvailableBytes();
            } catch (IllegalArgumentException ignored) {
                // the volume went away
            }
        }
        return free;
    }

    /** Used share of internal storage and SD card together. */
    public static double storagePercent() {
        long romTotal = getTotalRomSize();
        long sdTotal = getExternalSDCardTotalSize();
        // SD-card bytes count only when a card reports a positive total. For example, 64 GB
        // internal with 16 GB free and no card gives 48 GB used of 64, that is 75.
        long used = romTotal - getAvailableRomSize() + (sdTotal > 0 ? sdTotal - getExternalSDCardFreeSize() : 0);
        return percent(used, romTotal + Math.max(0, sdTotal));
    }

    public static double romPercent() {
        long total = getTotalRomSize();
        return percent(total - getAvailableRomSize(), total);
    }

    public static double sdcardPercent() {
        long total = getExternalSDCardTotalSize();
        return percent(total - getExternalSDCardFreeSize(), total);
    }

    private static double percent(long used, long total) {
        // A zero or negative total yields 0 rather than dividing, and the result is clamped to
        // 0-100.
        return total <= 0 ? 0 : Math.max(0, Math.min(100, used * 100.0 / total));
    }
}
