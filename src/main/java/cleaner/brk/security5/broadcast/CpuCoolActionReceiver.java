/*
 * Handles a toolbar CPU-cooling tap by opening CpuUsageListActivity in a new task. It records the
 * tap time under toolbar_cpu_action_time, then collapses the system bar.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.activity.CpuUsageListActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.SystemUtils;

public class CpuCoolActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent activityIntent = IntentUtils.createActivityStartIntent(context, CpuUsageListActivity.class);
        // Required to start an Activity from the non-Activity Context a receiver is given.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra("parent_type", "降温页面-工具栏");
        // Stored before startActivity, so the time is kept even if the launch throws.
        AppPrefs.setLong("toolbar_cpu_action_time", System.currentTimeMillis());
        activityIntent.putExtra("back_to_main", true);
        context.startActivity(activityIntent);
        SystemUtils.dismissSystemBar();
    }
}
