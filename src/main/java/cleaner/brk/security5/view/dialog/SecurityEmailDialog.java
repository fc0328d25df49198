/*
 * Builds a dialog that asks for an e-mail address in two fields. onStart replaces the positive
 * button's click handling, so a failed check keeps the dialog open and puts the reason in the tip
 * line. Only an input that passes the address check and matches in both fields is stored in
 * LockerPrefs, confirmed with a toast, and closes the dialog. After that, the listener receives
 * the opaque data string set earlier. setMode only chooses the tip text shown above the fields.
 */
package cleaner.brk.security5.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cleaner.brk.security5.R;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.StringUtils;

import thirdparty.locker.util.LockerPrefs;

/**
 * Asks for the security e-mail twice. A valid address entered the same way both times is stored
 * under pref_key_lock_emailaddr and reported to the listener with the data given in setData.
 */
public class SecurityEmailDialog extends AlertDialog {

    /** COVER_VIEW: shown over the lock screen to retrieve a password; ACTIVITY: from the locker page. */
    public enum EmailDialogMode {
        /**
         * The mode only chooses which tip text appears above the fields.
         */
        COVER_VIEW, ACTIVITY
    }

    public interface EmailSetListener {
        void onEmailSetSuc(String data);
    }

    /**
     * The tip line is also where validation errors appear, so an error replaces the mode's tip.
     */
    private final TextView tipText;
    private final EditText email1;
    private final EditText email2;
    /**
     * An opaque value handed back unchanged in onEmailSetSuc; it is null if setData was never
     * called.
     */
    private String data;
    private EmailSetListener listener;

    public SecurityEmailDialog(Context context) {
        super(context);
        int pad = ScreenUtils.dp2Px(20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, 0);
        tipText = new TextView(context);
        email1 = newEmailField(context, R.string.lock_email_hint);
        email2 = newEmailField(context, R.string.lock_email_confirm_hint);
        root.addView(tipText);
        root.addView(email1);
        root.addView(email2);
        setView(root);
        setTitle(R.string.security_email);
        setMode(EmailDialogMode.ACTIVITY);
        // The click listener is replaced in onStart so that a wrong entry keeps the dialog open.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
        // With no listener, Cancel just closes the dialog without saving anything.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    private static EditText newEmailField(Context context, int hint) {
        EditText field = new EditText(context);
        field.setSingleLine(true);
        field.setHint(hint);
        // The e-mail input variation asks for a keyboard layout suited to addresses.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        return field;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setListener(EmailSetListener listener) {
        this.listener = listener;
    }

    /**
     * Defaults to ACTIVITY in the constructor; a later call simply overwrites the tip text.
     */
    public void setMode(EmailDialogMode mode) {
        tipText.setText(mode == EmailDialogMode.COVER_VIEW
                ? R.string.lock_email_dialog_cover_tips : R.string.lock_email_dialog_tips1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The button only exists once the dialog is shown, so its listener is set here. Replacing
        // the button's own View listener bypasses AlertDialog's automatic dismiss.
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String first = email1.getText().toString().trim();
        String second = email2.getText().toString().trim();
        // The format is checked first, so an invalid first entry shows tips2 even when the two
        // fields also differ.
        if (!StringUtils.isEmail(first)) {
            tipText.setText(R.string.lock_email_dialog_tips2);
        } else if (!first.equals(second)) {
            tipText.setText(R.string.lock_email_dialog_tips3);
        } else {
            LockerPrefs prefs = new LockerPrefs(getContext().getApplicationContext());
            // The key is a string resource id that LockerPrefs resolves, and apply writes the
            // value without blocking.
            prefs.putString(R.string.pref_key_lock_emailaddr, first);
            prefs.apply();
            Toast.makeText(getContext(), R.string.email_set_successfully, Toast.LENGTH_SHORT).show();
            // The dialog is dismissed before the callback, so the listener can open another dialog
            // without this one on top.
            dismiss();
            if (listener != null) {
                listener.onEmailSetSuc(data);
            }
        }
    }
}
