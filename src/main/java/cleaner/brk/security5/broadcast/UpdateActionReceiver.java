/*
 * Stores the update URL sent with the broadcast. Only for a Google Play update does it also open
 * that URL with an ACTION_VIEW intent in a new task.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cleaner.brk.security5.manager.AppPrefs;

public class UpdateActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra("updateUrl");
        boolean isGooglePlay = intent.getBooleanExtra("isGooglePlay", false);
        // Written whether or not isGooglePlay is set, and even when the extra is absent.
        AppPrefs.setString("notification_update_url", url);
        if (isGooglePlay){
            // The URL is read back from AppPrefs with an empty default, not taken from the local
            // variable.
            Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPrefs.getString("notification_update_url", "")));
            updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(updateIntent);
        }
    }
}
