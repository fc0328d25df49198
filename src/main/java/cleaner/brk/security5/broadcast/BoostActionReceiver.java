/*
 * Handles a toolbar boost tap by opening BoostResultActivity in a new task with back_to_main set.
 * It records the tap time under toolbar_boost_action_time, then collapses the system bar.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.activity.BoostResultActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.SystemUtils;

public class BoostActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent boostActivity = IntentUtils.createActivityStartIntent(context, BoostResultActivity.class);
        boostActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boostActivity.putExtra("parent_type", "加速页面-工具栏");
        boostActivity.putExtra("back_to_main", true);
        // The timestamp is stored before startActivity, so it is recorded even if the launch
        // throws.
        AppPrefs.setLong("toolbar_boost_action_time", System.currentTimeMillis());
        context.startActivity(boostActivity);
        SystemUtils.dismissSystemBar();
    }
}
