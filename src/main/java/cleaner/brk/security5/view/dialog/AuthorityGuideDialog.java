/*
 * Builds a dialog that names the app in its message and offers to open the system's usage-access
 * screen. The positive button tries that screen and, if no activity handles it, falls back to the
 * general settings screen. The negative button only closes the dialog.
 */
package cleaner.brk.security5.view.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import cleaner.brk.security5.R;

/**
 * Explains why the app locker needs usage access and opens the Usage-Access settings.
 */
public class AuthorityGuideDialog extends AlertDialog {

    public AuthorityGuideDialog(final Context context) {
        super(context);
        // The app's visible label is read from its ApplicationInfo and put into the
        // usage_access_content message.
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        setTitle(R.string.usage_access_title);
        setMessage(context.getString(R.string.usage_access_content, appName));
        setButton(BUTTON_POSITIVE, context.getString(R.string.usage_access_go_settings), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // Shown from a service, so the settings screen needs its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Some devices have no usage-access screen, so ActivityNotFoundException falls
                // back to the main settings. That intent also needs NEW_TASK for the same reason.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
        // A null listener means the button just dismisses the dialog, which AlertDialog does by
        // default.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }
}
