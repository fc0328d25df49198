/*
 * Handles a toolbar network-speed tap by opening NetworkStatusActivity in a new task with
 * back_to_main set, then collapses the system bar.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.activity.NetworkStatusActivity;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.SystemUtils;

public class NetworkActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent activityIntent = IntentUtils.createActivityStartIntent(context, NetworkStatusActivity.class);
        // The new-task flag is needed because the receiver's Context is not an Activity.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra("back_to_main", true);
        activityIntent.putExtra("parent_type", "实时网速页面-工具栏");
        // Unlike the other toolbar receivers here, this one records no action time in AppPrefs.
        context.startActivity(activityIntent);
        SystemUtils.dismissSystemBar();
    }
}
