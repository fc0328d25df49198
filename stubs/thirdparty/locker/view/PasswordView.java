// Stand-in for the app-locker library's PIN pad: a 4x3 grid of buttons (1-9, then back, 0, OK;
// back and OK change places with setSwitchButtons) that builds the entered PIN and reports each
// press to its Listener.
package thirdparty.locker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Four equal-weight rows hold digits 1 to 9, then back, 0 and OK, and presses drive one text
 * buffer that the listener, if set, only observes. A digit press calls onStart when the buffer is
 * empty, appends the digit and then reports the whole text through onNumberButton. Back removes
 * one digit and a long press on back clears them all, while OK only notifies. setSwitchButtons
 * swaps back and OK, setButtonBackgrounds skips the back button, and haptic feedback runs only
 * after setTactileFeedbackEnabled(true).
 */
public class PasswordView extends LinearLayout {
    public interface Listener {
        void onStart();

        void onNumberButton(String enteredSoFar);

        void onOkButton();

        void onOkButtonLong();

        void onBackButton();

        void onBackButtonLong();
    }

    private final List<Button> numberButtons = new ArrayList<>();
    private final Button backButton;
    private final Button okButton;
    private final LinearLayout lastRow;
    private final StringBuilder password = new StringBuilder();
    private Listener listener;
    private boolean tactileFeedback;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 1; i <= 9; i++) {
            if (i % 3 == 1) {
                row = addRow();
            }
            row.addView(numberButton(i), cellParams());
        }
        lastRow = addRow();
        backButton = button("\u232B");
        okButton = button("OK");
        lastRow.addView(backButton, cellParams());
        lastRow.addView(numberButton(0), cellParams());
        lastRow.addView(okButton, cellParams());

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (password.length() > 0) {
                    password.setLength(password.length() - 1);
                }
                if (listener != null) {
                    listener.onBackButton();
                }
            }
        });
        backButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                feedback(v);
                password.setLength(0);
                if (listener != null) {
                    listener.onBackButtonLong();
                }
                return true;
            }
        });
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (listener != null) {
                    listener.onOkButton();
                }
            }
        });
        okButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                feedback(v);
                if (listener != null) {
                    listener.onOkButtonLong();
                }
                return true;
            }
        });
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return row;
    }

    private static LayoutParams cellParams() {
        return new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    }

    private Button button(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextSize(24);
        return button;
    }

    private Button numberButton(final int digit) {
        Button button = button(String.valueOf(digit));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (listener != null && password.length() == 0) {
                    listener.onStart();
                }
                password.append(digit);
                if (listener != null) {
                    listener.onNumberButton(password.toString());
                }
            }
        });
        numberButtons.add(button);
        return button;
    }

    private void feedback(View v) {
        if (tactileFeedback) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getPassword() {
        return password.toString();
    }

    public void setPassword(String value) {
        password.setLength(0);
        if (value != null) {
            password.append(value);
        }
    }

    public void clearPassword() {
        password.setLength(0);
    }

    public void setButtonTextColors(int colorRes) {
        int color = getResources().getColor(colorRes);
        for (Button b : numberButtons) {
            b.setTextColor(color);
        }
        backButton.setTextColor(color);
        okButton.setTextColor(color);
    }

    public void setButtonBackgrounds(int backgroundRes) {
        for (Button b : numberButtons) {
            b.setBackgroundResource(backgroundRes);
        }
        okButton.setBackgroundResource(backgroundRes);
    }

    /** The drawable replaces the back button's text symbol. */
    public void setBackSpaceButtonBackground(int drawableRes) {
        backButton.setText("");
        backButton.setBackgroundResource(drawableRes);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /** true puts OK on the left and back on the right of the bottom row. */
    public void setSwitchButtons(boolean switched) {
        lastRow.removeView(backButton);
        lastRow.removeView(okButton);
        lastRow.addView(switched ? okButton : backButton, 0, cellParams());
        lastRow.addView(switched ? backButton : okButton, cellParams());
    }
}
