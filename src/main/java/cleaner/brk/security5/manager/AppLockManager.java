/*
 * Shows a full-screen lock cover over apps the user chose to lock, and removes it once the right
 * PIN or pattern is entered. Top-app events from the event bus drive the flow: the locked-app list
 * is refreshed, the cover is built once, the lock input is rebuilt, and the cover is added or
 * removed. Entered input is checked against LockerSettings, and failures are counted toward a
 * countdown warning. A separate path mails the stored password to the saved address, then reports
 * the send result in a status dialog.
 */
package cleaner.brk.security5.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.events.ScreenOffEvent;
import cleaner.brk.security5.model.events.ConnectResult;
import cleaner.brk.security5.model.events.LockerChangedEvent;
import cleaner.brk.security5.model.events.LockerSettingsEvent;
import cleaner.brk.security5.model.events.TopAppChangedEvent;
import cleaner.brk.security5.model.events.PasswordEmailRequestEvent;
import cleaner.brk.security5.model.repo.IllegalAccessDao;
import cleaner.brk.security5.model.repo.LockerAppDao;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.StringUtils;
import cleaner.brk.security5.util.SystemUtils;
import cleaner.brk.security5.view.ViewCache;
import cleaner.brk.security5.view.dialog.CountdownDialog;
import cleaner.brk.security5.view.dialog.EmailSendProgressDialog;
import cleaner.brk.security5.view.dialog.SecurityEmailDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;
import thirdparty.locker.util.EmailImageHelper;
import thirdparty.locker.util.LockerPrefs;
import thirdparty.locker.util.LockerSettings;
import thirdparty.locker.util.MailSender;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

/**
 * Process-wide singleton that receives bus events through its onEvent* methods and handles the
 * cover's key presses itself.
 */
public class AppLockManager implements View.OnKeyListener {
    private static AppLockManager instance;
    private ApplicationEx app;
    /**
     * Guards lockedPackages, which is rewritten on a background thread by onEventAsync and read on
     * the main thread.
     */
    private Object lock = new Object();
    private WindowManager windowManager;
    /**
     * Screen sides are captured once at construction, so landscape sizing in the top-app handler
     * uses them regardless of the current orientation.
     */
    private int shortSide;
    private int longSide;
    private RelativeLayout coverView;
    /**
     * Snapshot of locked package names from LockerAppDao, replaced wholesale by refreshLockedList.
     */
    private List<String> lockedPackages;
    /**
     * Package the cover is currently shown for; the empty string means no cover is attached, and
     * hideCover resets it to that.
     */
    private String lockedPackage = "";
    private WindowManager.LayoutParams coverLayoutParams;
    /**
     * Wrong entries since the cover was last hidden; hideCover resets it to zero.
     */
    private int failedAttempts;
    /**
     * When true, top-app events are ignored entirely.
     */
    private boolean released = false;

    private boolean unused = false;

    /**
     * Holder view that showNumberLock or showPatternLock empties and refills with the active input
     * view.
     */
    private ViewGroup lockContainer;
    private PasswordView passwordView;
    private PasswordDotText passwordDotText;
    private PasswordInputListener passwordInputListener;
    private PatternView patternView;
    private LockerSettings lockSettings;

    private LinearLayout rootLayout;
    private LinearLayout footerLayout;
    private LinearLayout appInfoLayout;

    /**
     * Time in milliseconds when the cover was last removed, set by hideCover.
     */
    public long lastLockTime;

    private LockerPrefs prefs;
    /**
     * Progress dialog for the password email; onEventMainThread(ConnectResult) only updates it
     * when it is non-null.
     */
    private EmailSendProgressDialog statusDialog;

    private NativeAdManager adManager;

    /**
     * Native ad binding for the cover view, whose refresh button forces a new ad through
     * adManager.
     */
    private class CoverAdView extends AdViewConfig {

        public CoverAdView(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
            super(rootView, fbKey, admobKey, admobType, unitTag, isBanner);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        /**
         * Once an ad is shown, the top app-info block is hidden and the bottom variant is shown
         * instead, so the app name and icon stay visible below the ad.
         */
        @Override
        public void onAdShow() {
            super.onAdShow();
            findCoverView(R.id.layout_app_info).setVisibility(View.GONE);
            findCoverView(R.id.layout_app_info_bottom).setVisibility(View.VISIBLE);
        }

        /**
         * Returns zero for this and every other padding and margin getter in the class, so the ad
         * views get no extra inset.
         */
        @Override
        public int getAdViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getAdViewPaddingRight() {
            return 0;
        }

        @Override
        public int getAdViewMarginRight() {
            return 0;
        }

        @Override
        public int getAdViewMarginLeft() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingRight() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_locker;
        }
    }

    /**
     * Failed attempts allowed before the countdown warning is shown.
     */
    static final int FAILED_ATTEMPS_THRESHOLD = 3;

    @Override
    protected void finalize() throws Throwable {
        EventBus.getDefault().unregister(this);
        super.finalize();
    }

    /**
     * Registers with the event bus first, so top-app, settings and email events start arriving as
     * soon as the instance exists.
     */
    private AppLockManager() {
        EventBus.getDefault().register(this);
        app = ApplicationEx.getInstance();
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        longSide = Math.max(dm.widthPixels, dm.heightPixels);
        lockSettings = new LockerSettings(app);
        prefs = new LockerPrefs(ApplicationEx.getInstance());
    }

    /**
     * Lazily creates the singleton with double-checked locking on the class object.
     */
    public static AppLockManager getInstance() {
        if (instance == null) {
            synchronized (AppLockManager.class) {
                if (instance == null) {
                    instance = new AppLockManager();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the list under the lock so the main thread never sees a partly assigned value.
     */
    private void refreshLockedList() {
        synchronized (lock) {
            lockedPackages = LockerAppDao.getLockerAppList();
        }
    }

    /**
     * Runs on a bus background thread, so the DAO query stays off the main thread.
     */
    public void onEventAsync(LockerChangedEvent e) {
        refreshLockedList();
    }

    /**
     * Rebuilding settings here means the next top-app event picks up the new mode, password or
     * pattern.
     */
    public void onEventMainThread(LockerSettingsEvent e) {
        lockSettings = new LockerSettings(app);
    }

    /**
     * Main entry point: for each foreground-app change it decides whether the cover must be shown,
     * swapped to another app, or removed.
     */
    public void onEventMainThread(TopAppChangedEvent event) {
        if (released) {
            return;
        }
        refreshLockedList();
        // The cover and its ad, click handlers and fonts are built only on the first event; any
        // exception leaves coverView null.
        if (coverView == null) {
            try {
                LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                coverView = (RelativeLayout) inflater.inflate(R.layout.layout_app_lock_cover_view, null);

                // Lets the cover take focus so back-key presses reach onKey.
                coverView.setFocusableInTouchMode(true);

                AdView adView = (AdView) coverView
                        .findViewById(R.id.bannerAdView);
                adView.loadAd(new AdRequest.Builder().build());

                adManager = new NativeAdManager(
                        new CoverAdView(coverView, "", "ca-app-pub-0000000000000000/0000000000",
                                2, "", false));
                // 1000 * 60 * 5 = 300000 ms, so native ads refresh every five minutes.
                adManager.setRefreshInterval(1000 * 60 * 5);
                rootLayout = (LinearLayout) coverView.findViewById(R.id.layout_root);
                footerLayout = (LinearLayout) coverView.findViewById(R.id.lock_tv_footer_content1);
                appInfoLayout = (LinearLayout) coverView.findViewById(R.id.layout_app_info);

                // The "more" control only reveals the retrieve-password option; the actual request
                // happens when that option is tapped.
                findCoverView(R.id.layout_app_lock_cover_more).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        findCoverView(R.id.layout_retrieve).setVisibility(View.VISIBLE);
                        return;
                    }
                });

                // Tapping retrieve hides the option, then either asks for an email address or
                // starts the password email.
                findCoverView(R.id.layout_retrieve).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);

                        String email = prefs.getString(R.string.pref_key_lock_emailaddr);
                        // With no address saved, a dialog collects one, drawn as a system alert so
                        // it appears above the cover window.
                        if (StringUtils.isEmpty(email)) {
                            SecurityEmailDialog dialog = new SecurityEmailDialog(app);
                            dialog.setMode(SecurityEmailDialog.EmailDialogMode.COVER_VIEW);
                            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            dialog.setCanceledOnTouchOutside(true);
                            // Clearing these flags lets the dialog take focus and show the soft
                            // keyboard requested on the next line.
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dialog.show();

                        } else {
                            // Posting instead of sending directly routes the work through
                            // onEventMainThread(PasswordEmailRequestEvent), which also opens the
                            // status dialog.
                            EventBus.getDefault().post(new PasswordEmailRequestEvent(v));
                        }
                    }

                });

                // Tapping anywhere on the cover background dismisses an open retrieve option.
                findCoverView(R.id.layout_coverView).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (findCoverView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
                            findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);
                        }
                    }
                });

                applyFont();
            } catch (Exception ignored) {

            }
        }

        // Mode 1 installs the number pad and mode 2 the pattern grid; this runs on every event, so
        // the input is reset even while the cover stays up.
        if (1 == lockSettings.mode) {
            showNumberLock();
        } else if (2 == lockSettings.mode) {
            showPatternLock();
        }

        // Window parameters are created once and reused for every addView of the cover.
        if (coverLayoutParams == null) {
            coverLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }
        boolean inLockList;
        // Reads the shared list under the same lock used by refreshLockedList.
        synchronized (lock) {
            inLockList = lockedPackages.contains(event.packageName);
        }
        // hasLocked means the cover is already up for this package; isAppLocked means a cover is
        // up for any package.
        boolean hasLocked = lockedPackage.equals(event.packageName);
        boolean isAppLocked = !lockedPackage.isEmpty();
        Log.d("locker", "inLockList = " + inLockList + ". event.packageName = " + event.packageName + ". hasLocked = " + hasLocked);
        if (inLockList) {
            if (!hasLocked) {
                // Switching straight from one locked app to another removes the old cover first,
                // because the same view cannot be added to the window twice.
                if (isAppLocked) {
                    hideCover();
                }
                showAppInfo(event.packageName);

                // calculate layout
                if (ScreenUtils.isScreenLandscape()) {
                    // In landscape, the footer and lock area each take half the long side; for a
                    // 1920x1080 screen that is 960 px wide, with a lock area 4*1080/5 = 864 px
                    // high and a dot text 860 px wide.
                    rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rootLayout.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
                    footerParams.width = longSide / 2;
                    footerLayout.setLayoutParams(footerParams);
                    ViewGroup.LayoutParams lockContainerLayout = lockContainer.getLayoutParams();
                    lockContainerLayout.width = longSide / 2;
                    lockContainerLayout.height = 4 * shortSide / 5;
                    lockContainer.setLayoutParams(lockContainerLayout);
                    if (null != passwordDotText) {
                        passwordDotText.setWidth(footerParams.width - 100);
                    }

                } else {
                    try {
                        // Portrait stacks the blocks vertically, with a full-width lock area 272
                        // dp high and a dot text 200 dp wide.
                        rootLayout.setOrientation(LinearLayout.VERTICAL);
                        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
                        footerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        footerParams.topMargin = 0;
                        footerLayout.setLayoutParams(footerParams);

                        ViewGroup.LayoutParams lockContainerLayout = lockContainer.getLayoutParams();
                        lockContainerLayout.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        lockContainerLayout.height = ScreenUtils.dp2Px(272);
                        lockContainer.setLayoutParams(lockContainerLayout);
                        if (null != passwordDotText) {
                            passwordDotText.setWidth(ScreenUtils.dp2Px(200));
                        }
                    } catch (Exception ignored) {

                    }
                }

                ((TextView) findCoverView(R.id.tv_menu_findPassWord)).setText(ResourceUtils.getString(R.string.retrieve_password));
                // The cover is attached only after layout is set, and lockedPackage is recorded
                // afterwards so later events for the same app do nothing.
                windowManager.addView(coverView, coverLayoutParams);
                lockedPackage = event.packageName;

            }
        } else {
            // Leaving to an unlocked app removes any cover still shown.
            if (isAppLocked) {
                hideCover();
            }
        }
    }

    public void onEventMainThread(ScreenOffEvent event) {
    }

    /**
     * Fills both the top and bottom app-info blocks with the locked app's icon and label.
     */
    private void showAppInfo(String packageName) {
        Drawable appIcon = PackageUtil.getPackageIcon(packageName);
        String appName = PackageUtil.getNameByPackage(packageName);
        // If either the icon or the name can't be resolved, both blocks fall back to this app's
        // own launcher icon and name.
        if (null == appIcon || StringUtils.isEmpty(appName)) {

            ((ImageView) ViewCache.get(coverView, R.id.iv_app_icon)).setImageResource(R.drawable.ic_launcher);
            ((ImageView) ViewCache.get(coverView, R.id.iv_app_icon_bottom)).setImageResource(R.drawable.ic_launcher);
            ((TextView) ViewCache.get(coverView, R.id.tv_app_name)).setText(R.string.app_name);
            ((TextView) ViewCache.get(coverView, R.id.tv_app_name_bottom)).setText(R.string.app_name);

        } else {
            ((ImageView) ViewCache.get(coverView, R.id.iv_app_icon)).setImageDrawable(appIcon);
            ((ImageView) ViewCache.get(coverView, R.id.iv_app_icon_bottom)).setImageDrawable(appIcon);
            ((TextView) ViewCache.get(coverView, R.id.tv_app_name)).setText(appName);
            ((TextView) ViewCache.get(coverView, R.id.tv_app_name_bottom)).setText(appName);
        }

    }

    /**
     * Mirrors number-pad input into the dot text and checks the PIN once four digits are entered.
     */
    private class PasswordInputListener implements PasswordView.Listener {

        public void onStart() {
        }

        public void onNumberButton(String number) {
            if (number.length() > 0) {
                showDigits(number);
                passwordDotText.setTextColor(app.getResources().getColor(R.color.text_first_level_color));
            }
            // Reaching exactly four digits triggers the check; checkPassword then clears the entry
            // whether it matched or not.
            if (number.length() == 4) {
                checkPassword();
            }
            // A deferred redraw from the pad's current value, so after a check the dot text shows
            // the cleared entry rather than the four typed digits.
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showDigits(passwordView.getPassword());
                }
            });

        }

        public void onOkButton() {

        }

        public void onOkButtonLong() {

        }

        /**
         * After deletions the dots are redrawn from the pad's value instead of tracking changes
         * here.
         */
        public void onBackButton() {
            showDigits(passwordView.getPassword());
        }

        public void onBackButtonLong() {
            showDigits(passwordView.getPassword());
        }
    }

    /**
     * Only a completed pattern matters; it is passed straight to checkPattern.
     */
    private class PatternInputListener implements PatternView.OnPatternListener {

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
            checkPattern();
        }
    }

    /**
     * Guard so hideCover is never called when no cover is attached.
     */
    private void unlockIfLocked() {
        if (!lockedPackage.isEmpty()) {
            hideCover();
        }
    }

    /**
     * Detaches the cover at once and resets per-lock state, so the next locked app starts with an
     * empty entry and zero failures.
     */
    private void hideCover() {
        windowManager.removeViewImmediate(coverView);
        if (failedAttempts > FAILED_ATTEMPS_THRESHOLD) {
        }
        // Records when the cover came down, in milliseconds.
        lastLockTime = System.currentTimeMillis();
        if (passwordView != null) {
            passwordView.clearPassword();
        }
        lockedPackage = "";
        failedAttempts = 0;
    }

    private View findCoverView(int id) {
        return coverView.findViewById(id);
    }

    /**
     * Swaps the lock area to the pattern grid, hiding and emptying any number-pad views left from
     * an earlier PIN mode.
     */
    private void showPatternLock() {

        lockContainer = (ViewGroup) findCoverView(R.id.lock_lionlockview);
        if (lockContainer == null) {
        }
        if (null != passwordDotText) {
            passwordDotText.setText("");
            passwordDotText.clearAnimation();
            passwordDotText.setVisibility(View.GONE);
        }
        if (null != passwordView) {
            passwordView.setVisibility(View.GONE);
        }
        // Emptying the holder first keeps a single input view inside it, since the layout is
        // inflated and attached on each call.
        lockContainer.removeAllViews();
        LayoutInflater.from(app).inflate(R.layout.view_lock_pattern_applock, lockContainer, true);
        patternView = (PatternView) lockContainer.findViewById(R.id.passwordPatternView);
        patternView.setSize(3);
        patternView.setVisibility(View.VISIBLE);
        patternView.setOnPatternListener(new PatternInputListener());
        patternView.clearPattern();
        // Re-set on each rebuild so the back-key handling stays attached to the cover.
        coverView.setOnKeyListener(this);

    }

    /**
     * Swaps the lock area to a fresh number pad styled from the current settings, and resets both
     * the pad value and the dot display.
     */
    private void showNumberLock() {
        if (null != patternView) {
            patternView.setVisibility(View.GONE);
        }
        lockContainer = (ViewGroup) findCoverView(R.id.lock_lionlockview);
        lockContainer.removeAllViews();
        LayoutInflater.from(app).inflate(R.layout.view_lock_number, lockContainer, true);
        passwordView = (PasswordView) lockContainer.findViewById(R.id.passwordView);
        passwordView.setButtonTextColors(R.color.color_E0FFFFFF);
        passwordView.setButtonBackgrounds(R.color.color_transparent);
        passwordDotText = (PasswordDotText) findCoverView(R.id.tv_password);
        passwordDotText.setTextColor(app.getResources().getColor(R.color.white));

        passwordView.setTactileFeedbackEnabled(lockSettings.tactileFeedback);
        passwordView.setSwitchButtons(lockSettings.switchButtons);
        passwordView.setBackSpaceButtonBackground(R.drawable.ic_arrow_back);
        passwordView.setVisibility(View.VISIBLE);
        passwordInputListener = new PasswordInputListener();
        passwordView.setListener(passwordInputListener);
        // Empties both the pad value and the dot text so no digits carry over from a previous app.
        passwordView.setPassword("");
        passwordDotText.setText("");
        passwordDotText.setVisibility(View.VISIBLE);
        passwordView.clearPassword();
        coverView.setOnKeyListener(this);
    }

    /**
     * Counts a failure; from the fourth consecutive failure on, each further miss shows a
     * countdown warning above the cover.
     */
    private void onWrongPassword() {
        failedAttempts++;
        // With a threshold of 3, attempts 1 to 3 only show the toast; attempt 4 is the first to
        // open the countdown dialog.
        if (failedAttempts > FAILED_ATTEMPS_THRESHOLD) {
            int delay = getRetryDelay();
            CountdownDialog dialog = new CountdownDialog(app);
            dialog.setTitle(app.getResources().getString(R.string.illegal_access_warning));
            dialog.setContent(
                    String.format(app.getResources().getString(R.string.illegal_access_countdown_message), failedAttempts, delay));
            dialog.setCountdownTime(delay);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();

            if (passwordView != null) {
                passwordView.setPassword("");
            }

        }
    }

    /**
     * Delay grows by 2 per failure past the threshold and is capped at 15: attempt 4 gives 5,
     * attempt 5 gives 7, and attempt 9 or later gives 15.
     */
    private int getRetryDelay() {
        return Math.min(15, (failedAttempts - FAILED_ATTEMPS_THRESHOLD) * 2 + 3);
    }

    private void goHome() {
        SystemUtils.goHomeLauncher();
    }

    /**
     * Consumes every key except one case: on back-key release with the retrieve option open, that
     * option is closed and the event is reported unconsumed. Otherwise back release goes to the
     * home screen.
     */
    @Override
    public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (findCoverView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
                        findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);
                        // Returning false here leaves this back press unconsumed after closing the
                        // retrieve option.
                        return false;
                    }
                    goHome();
                }
                break;
        }
        // Returning true swallows all other keys, including the back-key press-down, so they can't
        // reach the app underneath.
        return true;
    }

    /**
     * Applies the helper's typeface to the ad title, call-to-action and both app-name views.
     */
    private void applyFont() {
        FontHelper.setFontTypeForIds(coverView, new int[]{R.id.nativeAdTitle, R.id.nativeAdCallToAction, R.id.tv_app_name_bottom,
                R.id.tv_app_name});
    }

    /**
     * Caps the display at four characters; for example "12345" shows as "1234".
     */
    private void showDigits(String number) {
        if (number.length() > 4) {
            number = number.substring(0, 4);
        }
        passwordDotText.setText(number);

    }

    /**
     * Compares the pad's value with the stored PIN; a match records the unlock time and removes
     * the cover, and a miss flags the dots, clears the entry and counts the failure.
     */
    private void checkPassword() {
        String enteredPwd = passwordView.getPassword();
        if (enteredPwd.equals(lockSettings.password)) {
            long unlockTime = System.currentTimeMillis();
            LockerPrefs prefs = new LockerPrefs(app);
            // The unlock time is saved in preferences so it outlasts this object.
            prefs.put(R.string.pref_key_powerclean_unlocktime, unlockTime);
            prefs.apply();
            passwordView.clearPassword();

            unlockIfLocked();
        } else {
            passwordDotText.setTextColor(app.getResources().getColor(R.color.patch_err));
            Toast.makeText(app, R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();
            passwordView.clearPassword();
            // Each miss is logged against the package the cover is protecting before the failure
            // is counted.
            IllegalAccessDao.addIllegalAccessInfo(lockedPackage);
            onWrongPassword();
        }
    }

    /**
     * Same flow as checkPassword but compares the pattern string with the stored pattern.
     */
    private void checkPattern() {
        String enteredPattern = patternView.getPatternString();
        if (enteredPattern.equals(lockSettings.pattern)) {
            long unlockTime = System.currentTimeMillis();
            LockerPrefs prefs = new LockerPrefs(app);
            prefs.put(R.string.pref_key_powerclean_unlocktime, unlockTime);
            prefs.apply();
            patternView.clearPattern();
            unlockIfLocked();
        } else {
            // A wrong pattern is shown in the error style, with input disabled so the user can't
            // draw over it.
            patternView.disableInput();
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.invalidate();
            // After 1000 ms the grid accepts input again and is cleared for a new attempt.
            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {

                @Override
                public void run() {
                    patternView.enableInput();
                    patternView.clearPattern();
                }
            });
            Toast.makeText(app, R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();
            IllegalAccessDao.addIllegalAccessInfo(lockedPackage);
            onWrongPassword();
        }

    }

    /**
     * Sends the secret to the saved address: a pattern is rendered to an image file and attached,
     * while a PIN is sent as text.
     */
    private class EmailPasswordSender implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String email = prefs.getString(R.string.pref_key_lock_emailaddr);
            if (lockSettings.mode == 2) {
                String pwd = lockSettings.pattern;
                // The image is mailed only if the helper actually produced a regular file at the
                // returned path.
                String fileName = EmailImageHelper.createImageForEmail(ApplicationEx.getInstance(), pwd.toCharArray(), 360);
                File image = new File(fileName);
                if (image.exists() && image.isFile()) {
                    MailSender.sendEmail(email, image);
                }
            } else {
                MailSender.sendEmail(email, lockSettings.password);
            }
        }
    }

    /**
     * Shows the send result in the status dialog with a partly masked address, then closes the
     * dialog after three seconds. It does nothing if no dialog was opened.
     */
    public void onEventMainThread(ConnectResult event) {
        if (statusDialog != null) {
            String email = prefs.getString(R.string.pref_key_lock_emailaddr);
            String[] emailParts = email.split("@");

            String account = "";
            if (emailParts[0].length() > 3) {
                String emailAcc = emailParts[0];
                //so that delete the last two words
                account = emailAcc.substring(0, emailAcc.length() - 2) + "***@" + emailParts[1];
            } else {
                char[] name = new char[emailParts[0].length()];
                Arrays.fill(name, '*');
                account = new String(name) + "@" + emailParts[1];
            }
            statusDialog.setDialogEmail(String.format(ResourceUtils.getString(R.string.send_password_suc_tips), account));

            // Only SUCCCESS shows the success state; every other result shows failure.
            if (ConnectResult.ResultCode.SUCCCESS == event.result) {
                statusDialog.showStatus(EmailSendProgressDialog.STATE_SUCCESS);
            } else if (ConnectResult.ResultCode.HANGON == event.result) {
                statusDialog.showStatus(EmailSendProgressDialog.STATE_FAIL);
            } else if (ConnectResult.ResultCode.UNCONNECTED == event.result) {
                statusDialog.showStatus(EmailSendProgressDialog.STATE_FAIL);
            } else {
                statusDialog.showStatus(EmailSendProgressDialog.STATE_FAIL);
            }

            // statusDialog is re-checked inside the delayed task before it is dismissed.
            TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {

                @Override
                public void run() {
                    if (statusDialog != null)
                        statusDialog.dismiss();
                }
            });
        }

    }

    /**
     * Starts the send and then opens the progress dialog that the later ConnectResult event
     * updates.
     */
    public void onEventMainThread(PasswordEmailRequestEvent event) {

        EmailPasswordSender sender = new EmailPasswordSender();
        sender.onClick(event.view);
        statusDialog = new EmailSendProgressDialog(app);
        statusDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        statusDialog.setCanceledOnTouchOutside(true);
        statusDialog.show();
    }

}
