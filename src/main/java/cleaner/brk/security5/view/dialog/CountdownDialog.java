package cleaner.brk.security5.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cleaner.brk.security5.R;

/**
 * Blocks input for a number of seconds after too many wrong passwords: it shows the content with
 * the seconds left, cannot be cancelled, and dismisses itself when the count reaches 0.
 */
public class CountdownDialog extends AlertDialog {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String content = "";
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft <= 0) {
                if (isShowing()) {
                    dismiss();
                }
                return;
            }
            setMessage(content + "\n\n" + getContext().getString(R.string.countdown_seconds_left, secondsLeft));
            secondsLeft--;
            handler.postDelayed(this, 1000);
        }
    };

    public CountdownDialog(Context context) {
        super(context);
        setCancelable(false);
        setMessage(" ");
    }

    public void setContent(String content) {
        this.content = content;
        setMessage(content);
    }

    public void setCountdownTime(int seconds) {
        secondsLeft = seconds;
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.removeCallbacks(tick);
        tick.run();
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(tick);
        super.onStop();
    }
}
