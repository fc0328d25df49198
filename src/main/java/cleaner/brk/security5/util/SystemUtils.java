/*
 * Small system actions run through the application singleton: collapsing the notification shade,
 * measuring a process's memory, and opening the home screen as a new task.
 */
package cleaner.brk.security5.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import cleaner.brk.security5.app.ApplicationEx;

public class SystemUtils {
    /** Collapses the notification shade (status-bar service, by reflection); failures are ignored. */
    public static void dismissSystemBar() {
        try {
            // The service is looked up by name and its collapsePanels method by reflection, so a
            // null service or a missing method ends in the ignored catch.
            Object statusBar = ApplicationEx.getInstance().getSystemService("statusbar");
            statusBar.getClass().getMethod("collapsePanels").invoke(statusBar);
        } catch (Throwable ignored) {
        }
    }

    /** Memory (total PSS) of the process in bytes; 0 when unknown. */
    public static long getMemorySizebyPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[] {pid});
        // getTotalPss is in kilobytes; the long factor keeps the byte product from overflowing
        // int.
        return infos == null || infos.length == 0 || infos[0] == null ? 0 : infos[0].getTotalPss() * 1024L;
    }

    /** Shows the home screen. */
    public static void goHomeLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }
}
