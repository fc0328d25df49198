/*
 * Handles a toolbar clean tap by opening JunkCleanActivity in a new task. It stores the tap time
 * under toolbar_clean_action_time and collapses the system bar afterwards.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.activity.JunkCleanActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.SystemUtils;

public class CleanActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent activityIntent = IntentUtils.createActivityStartIntent(context, JunkCleanActivity.class);
        // The receiver's Context is not an Activity, so the new-task flag is needed to start one
        // from it.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra("parent_type", "垃圾清理-工具栏");
        // Written before startActivity, so the time is saved even if the launch fails.
        AppPrefs.setLong("toolbar_clean_action_time", System.currentTimeMillis());
        activityIntent.putExtra("back_to_main", true);
        context.startActivity(activityIntent);
        SystemUtils.dismissSystemBar();
    }
}
