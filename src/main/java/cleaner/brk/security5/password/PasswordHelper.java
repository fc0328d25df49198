package cleaner.brk.security5.password;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.events.LockerSettingsEvent;

import de.greenrobot.event.EventBus;

import thirdparty.locker.util.LockerPrefs;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

/**
 * The app locker's own password: a 4-digit PIN or a pattern, stored in the SharedPreferences file
 * "locker_settings" (keys "mode" 1 = PIN / 2 = pattern, "password", "pattern") that the locker
 * library's LockerSettings reads. The view is laid over the host activity's content: the PIN pad
 * or the pattern grid. Setting or changing takes the same entry twice; logging in checks the
 * stored one. On success the view closes and the listener is told.
 */
public class PasswordHelper {
    private static final String PREFS = "locker_settings";
    private static final int PIN_LENGTH = 4;

    public enum Mode {SET_PASSWORD, CHANGE_PASSWORD, LOG_IN}

    public enum InputType {DIGITS4, PATTERN}

    public interface ViewListener {
        void onPasswordViewHide();
    }

    /**
     * The type used when setting or changing the password; shared by every user of this class.
     */
    public static InputType inputType = InputType.DIGITS4;
    /**
     * True once the user switched the type on the password view; callers reset it before showing.
     */
    public static boolean inputSwitched;

    private final Activity host;
    private final ViewListener listener;
    private FrameLayout overlay;
    private TextView promptText;
    private PasswordDotText dotText;
    private PasswordView passwordView;
    private PatternView patternView;
    private Mode mode;
    private InputType shownType;
    private String firstEntry;

    public PasswordHelper(Activity host, ViewListener listener) {
        this.host = host;
        this.listener = listener;
        InputType stored = storedType(host);
        if (stored != null) {
            inputType = stored;
        }
    }

    public static boolean isPasswordStored(Context context) {
        return storedType(context) != null;
    }

    /**
     * Clears the time of the last unlock of a locked app, so it asks for the password again.
     */
    public static void resetUnLockTime() {
        LockerPrefs prefs = new LockerPrefs(ApplicationEx.getInstance());
        prefs.put(R.string.pref_key_powerclean_unlocktime, 0L);
        prefs.apply();
    }

    /**
     * The type of the stored password, or null when none is stored.
     */
    private static InputType storedType(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sp.getInt("mode", 1) == 2) {
            return TextUtils.isEmpty(sp.getString("pattern", "")) ? null : InputType.PATTERN;
        }
        return TextUtils.isEmpty(sp.getString("password", "")) ? null : InputType.DIGITS4;
    }

    public Mode currentMode() {
        return mode;
    }

    /**
     * Shows the view in the given mode, replacing any view already shown. LOG_IN uses the stored
     * type, the other modes use inputType. Returns true if the view is shown (false when LOG_IN
     * has nothing to check or the host is finishing).
     */
    public boolean showPasswordView(Mode newMode) {
        InputType type = newMode == Mode.LOG_IN ? storedType(host) : inputType;
        if (type == null || host.isFinishing()) {
            return false;
        }
        removeOverlay();
        mode = newMode;
        shownType = type;
        firstEntry = null;
        buildOverlay();
        showPrompt(false);
        return true;
    }

    public void hidePasswordView() {
        removeOverlay();
        mode = null;
    }

    private void removeOverlay() {
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
        passwordView = null;
        patternView = null;
    }

    private void buildOverlay() {
        int side = Math.min(host.getResources().getDisplayMetrics().widthPixels,
                host.getResources().getDisplayMetrics().heightPixels) * 4 / 5;
        overlay = new FrameLayout(host);
        overlay.setBackgroundColor(host.getResources().getColor(R.color.color_FF072D3C));
        // Takes every touch, so the screen below can't be used until the view closes.
        overlay.setClickable(true);

        LinearLayout column = new LinearLayout(host);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        overlay.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(host);
        title.setText(R.string.page_app_locker);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setPadding(0, side / 10, 0, side / 40);
        column.addView(title);

        promptText = new TextView(host);
        promptText.setTextSize(16);
        column.addView(promptText);

        if (mode != Mode.LOG_IN) {
            ImageView switcher = new ImageView(host);
            switcher.setBackgroundResource(shownType == InputType.DIGITS4 ? R.drawable.switch_shoushi : R.drawable.switch_jianpan);
            switcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputType = shownType == InputType.DIGITS4 ? InputType.PATTERN : InputType.DIGITS4;
                    inputSwitched = true;
                    showPasswordView(mode);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(side / 8, side / 8);
            lp.topMargin = side / 40;
            column.addView(switcher, lp);
        }

        if (shownType == InputType.DIGITS4) {
            dotText = new PasswordDotText(host);
            dotText.setTextColor(Color.WHITE);
            dotText.setTextSize(28);
            dotText.setGravity(Gravity.CENTER);
            column.addView(dotText, new LinearLayout.LayoutParams(side, ViewGroup.LayoutParams.WRAP_CONTENT));

            passwordView = new PasswordView(host);
            passwordView.setButtonTextColors(R.color.color_E0FFFFFF);
            passwordView.setButtonBackgrounds(R.color.color_transparent);
            passwordView.setListener(new PinListener());
            passwordView.clearPassword();
            column.addView(passwordView, new LinearLayout.LayoutParams(side, 0, 1));
        } else {
            patternView = new PatternView(host);
            patternView.setSize(3);
            patternView.setOnPatternListener(new PatternListener());
            patternView.clearPattern();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(side, side);
            lp.topMargin = side / 10;
            column.addView(patternView, lp);
        }

        ((ViewGroup) host.findViewById(android.R.id.content)).addView(overlay,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Names the type, or the error; when setting, "(1/2)" or "(2/2)" tells which entry is due.
     */
    private void showPrompt(boolean error) {
        String text = host.getString(error ? R.string.locker_invalid_password
                : shownType == InputType.DIGITS4 ? R.string.lock_dialog_item_number_pw_4 : R.string.lock_dialog_item_pattern_pw);
        if (mode != Mode.LOG_IN) {
            text += firstEntry == null ? " (1/2)" : " (2/2)";
        }
        promptText.setText(text);
        promptText.setTextColor(error ? host.getResources().getColor(R.color.patch_err) : Color.WHITE);
    }

    /**
     * Handles one complete entry. Returns true if it was accepted.
     */
    private boolean onEntry(String entry) {
        if (mode == Mode.LOG_IN) {
            SharedPreferences sp = host.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String stored = sp.getString(shownType == InputType.DIGITS4 ? "password" : "pattern", "");
            if (!entry.equals(stored)) {
                showPrompt(true);
                return false;
            }
        } else if (firstEntry == null) {
            firstEntry = entry;
            showPrompt(false);
            return true;
        } else if (!firstEntry.equals(entry)) {
            firstEntry = null;
            showPrompt(true);
            return false;
        } else {
            store(entry);
        }
        hidePasswordView();
        listener.onPasswordViewHide();
        return true;
    }

    private void store(String entry) {
        SharedPreferences.Editor editor = host.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (shownType == InputType.DIGITS4) {
            editor.putInt("mode", 1).putString("password", entry).remove("pattern");
        } else {
            editor.putInt("mode", 2).putString("pattern", entry).remove("password");
        }
        editor.apply();
        EventBus.getDefault().post(new LockerSettingsEvent());
    }

    private class PinListener implements PasswordView.Listener {
        @Override
        public void onStart() {
        }

        @Override
        public void onNumberButton(String number) {
            PasswordView view = passwordView;
            if (view == null) {
                return;
            }
            if (number.length() >= PIN_LENGTH) {
                dotText.setText("");
                view.clearPassword();
                onEntry(number.substring(0, PIN_LENGTH));
            } else {
                dotText.setText(number);
            }
        }

        @Override
        public void onOkButton() {
        }

        @Override
        public void onOkButtonLong() {
        }

        @Override
        public void onBackButton() {
            if (passwordView != null) {
                dotText.setText(passwordView.getPassword());
            }
        }

        @Override
        public void onBackButtonLong() {
            onBackButton();
        }
    }

    private class PatternListener implements PatternView.OnPatternListener {
        @Override
        public void onPatternStart() {
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternCellAdded() {
        }

        @Override
        public void onPatternDetected() {
            PatternView view = patternView;
            if (view == null) {
                return;
            }
            // A wrong pattern stays drawn in red until the next touch starts a new one.
            if (onEntry(view.getPatternString())) {
                view.clearPattern();
            } else {
                view.setDisplayMode(PatternView.DisplayMode.Wrong);
            }
        }
    }
}
