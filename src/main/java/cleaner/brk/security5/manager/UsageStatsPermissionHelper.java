/*
 * Checks through AppOpsManager whether the app holds usage-access permission and, when it does
 * not, opens the system usage-access settings screen for the user.
 */
package cleaner.brk.security5.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import cleaner.brk.security5.R;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.util.StringUtils;
import cleaner.brk.security5.util.ToastUtils;

public class UsageStatsPermissionHelper {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isStatAccessPermissionAllow(Context context, boolean checkTopActivity) {
        boolean allow = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so
            // MODE_DEFAULT or MODE_IGNORED gives false.
            int state = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, info.uid, info.packageName);
            allow = state == AppOpsManager.MODE_ALLOWED;
            // With checkTopActivity, a granted permission also has to yield a non-empty top
            // activity name, otherwise the result is false.
            if (allow && checkTopActivity) {
                String top = TopActivityHelper.getTopActivityWithoutCheckPermission(context);
                allow = !StringUtils.isEmpty(top);
            }
        } catch (Exception e) {
            // Any failure leaves allow at the value it had before the failing step.
            Logger.error(e);
        } catch (Throwable t) {
            // 其他错误直接返回当前结果
        }
        return allow;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean requestStatAccessPermission(Activity activity) {
        // Returns true when access is already granted or the settings screen starts with request
        // code 4096; false only when starting it throws, after a long toast.
        if (isStatAccessPermissionAllow(activity, true)) {
            return true;
        }
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 4096);
        } catch (Exception e) {
            ToastUtils.showToast(R.string.system_activity_404_tips, Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }
}
