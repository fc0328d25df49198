/*
 * Builds a spinner-style progress dialog in code: a spinner, a status line showing that sending is
 * in progress, and a hidden address line. setDialogEmail shows the address at any time. showStatus
 * removes the spinner and switches the status text to success or failure, keeping the address only
 * on success. The dialog has no buttons and never closes itself.
 */
package cleaner.brk.security5.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.util.ScreenUtils;

/**
 * Shown while the password is being mailed to the security e-mail: a spinner until showStatus
 * reports success or failure. The caller dismisses it.
 */
public class EmailSendProgressDialog extends AlertDialog {

    /**
     * These are the only values showStatus tells apart, and any value other than STATE_SUCCESS is
     * shown as a failure.
     */
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_FAIL = 2;

    /**
     * The views are created once in the constructor and kept so that showStatus can change them
     * after the dialog is shown.
     */
    private final ProgressBar progressBar;
    private final TextView statusText;
    private final TextView emailText;

    public EmailSendProgressDialog(Context context) {
        super(context);
        int pad = ScreenUtils.dp2Px(20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        progressBar = new ProgressBar(context);
        statusText = new TextView(context);
        statusText.setGravity(Gravity.CENTER);
        statusText.setText(R.string.send_password_progress);
        emailText = new TextView(context);
        emailText.setGravity(Gravity.CENTER);
        // The address line stays hidden until setDialogEmail supplies an address.
        emailText.setVisibility(View.GONE);
        root.addView(progressBar);
        root.addView(statusText);
        root.addView(emailText);
        setView(root);
    }

    /**
     * This can be called before or after showing; the address becomes visible immediately, even
     * while the spinner runs.
     */
    public void setDialogEmail(String text) {
        emailText.setText(text);
        emailText.setVisibility(View.VISIBLE);
    }

    public void showStatus(int state) {
        // The spinner is removed for either outcome, since sending has finished.
        progressBar.setVisibility(View.GONE);
        statusText.setText(state == STATE_SUCCESS ? R.string.send_password_suc
                : R.string.send_password_fail_tips);
        // The address line describes a sent mail, so it only stays on success.
        emailText.setVisibility(state == STATE_SUCCESS ? View.VISIBLE : View.GONE);
    }
}
