/*
 * Opens the security-scan screen from the toolbar. If SecurityProblemDao reports unhandled
 * problems, the result activity opens with them attached; otherwise a fresh scan activity starts.
 * Both paths set the same flag and extras and end by collapsing the system bar.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.activity.SecurityScanActivity;
import cleaner.brk.security5.activity.SecurityScanResultActivity;
import cleaner.brk.security5.model.repo.SecurityProblemDao;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        List<SecurityProblemInfo> list = SecurityProblemDao.getUnHandleProblem();
        if(list.size() > 0) {
            Intent scanActivity = IntentUtils.createActivityStartIntent(context, SecurityScanResultActivity.class);
            // Copying into an ArrayList gives the extra a Serializable type, since the List
            // interface alone does not match putExtra's Serializable overload.
            scanActivity.putExtra("unHandle_problem", new ArrayList(list));
            scanActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            scanActivity.putExtra("parent_type", "安全扫描-工具栏");
            scanActivity.putExtra("back_to_main", true);
            context.startActivity(scanActivity);
        }else {
            Intent scanActivity = IntentUtils.createActivityStartIntent(context, SecurityScanActivity.class);
            scanActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            scanActivity.putExtra("parent_type", "安全扫描-工具栏");
            scanActivity.putExtra("back_to_main", true);
            context.startActivity(scanActivity);
        }
        SystemUtils.dismissSystemBar();
    }
}
