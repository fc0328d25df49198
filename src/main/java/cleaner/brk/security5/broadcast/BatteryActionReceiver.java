/*
 * Handles a toolbar battery tap by opening BatterySaveActivity in a new task. It records the tap
 * time under toolbar_battery_action_time, then collapses the system bar.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.activity.BatterySaveActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.SystemUtils;

public class BatteryActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent activityIntent = IntentUtils.createActivityStartIntent(context, BatterySaveActivity.class);
        // An Activity started from a non-Activity Context, such as the one a receiver gets, needs
        // FLAG_ACTIVITY_NEW_TASK.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra("back_to_main", true);
        activityIntent.putExtra("parent_type", "省电页面-工具栏");
        AppPrefs.setLong("toolbar_battery_action_time", System.currentTimeMillis());
        context.startActivity(activityIntent);
        SystemUtils.dismissSystemBar();
    }
}
