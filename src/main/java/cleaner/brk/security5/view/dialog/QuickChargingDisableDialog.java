/*
 * Asks the user to confirm turning off the quick-charging screen. OK clears the pref, and the
 * dialog then closes as AlertDialog buttons do by default. Every cancel path funnels through one
 * OnCancelListener, so the optional listener hears onOK or onCancel.
 */
package cleaner.brk.security5.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cleaner.brk.security5.R;
import cleaner.brk.security5.manager.AppPrefs;

/**
 * Confirms turning the quick-charging screen off. OK clears "quick_charging_enable" and calls
 * onOK(); Cancel, Back or a tap outside calls onCancel().
 */
public class QuickChargingDisableDialog extends AlertDialog {

    public interface QuickChargingListener {
        void onCancel();

        void onOK();
    }

    /**
     * The listener is optional, and each callback checks for null. It can be set before or after
     * the dialog is shown.
     */
    private QuickChargingListener listener;

    public QuickChargingDisableDialog(Activity activity) {
        super(activity);
        setTitle(R.string.quick_charging_disable_title);
        setMessage(activity.getString(R.string.quick_charging_disable_content));
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The pref is cleared before onOK, so the listener already reads the new value.
                AppPrefs.setBoolean("quick_charging_enable", false);
                if (listener != null) {
                    listener.onOK();
                }
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() rather than dismiss() sends the button through the same
                // OnCancelListener as Back and an outside tap, so onCancel runs once for each of
                // them.
                cancel();
            }
        });
        // OK does not reach this listener, because the button dismisses the dialog without
        // cancelling it.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setListener(QuickChargingListener listener) {
        this.listener = listener;
    }
}
