/*
 * Renders a column of feature cards in the space a result page keeps for an ad. prepareContent
 * builds one card per entry of FEATURES, skipping the page's own feature. While the quick-charging
 * pref is off, it also adds a Smart Charging card, then fills in the card descriptions.
 * prepareAdView reads the device state again (junk size, memory, battery level, temperature) and
 * rewrites those descriptions. The two methods share descViews and smartLockButton, so
 * prepareContent has to run first or prepareAdView has nothing to refresh. A feature card builds
 * its launch intent only when tapped and passes it to the listener instead of starting it.
 */
package cleaner.brk.security5.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.activity.BatterySaveActivity;
import cleaner.brk.security5.activity.BoostResultActivity;
import cleaner.brk.security5.activity.CoolerActivity;
import cleaner.brk.security5.activity.JunkCleanActivity;
import cleaner.brk.security5.activity.SecurityScanActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.JunkPreScanManager;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.MemoryUtil;

/**
 * "Try another feature" cards that a result page shows instead of an ad: one card per feature other
 * than the page's own, plus a Smart Charging card while quick charging is off. Tapping a feature
 * card hands its intent (with back_to_main and the feature code) to the listener.
 */
public class FeatureFillView extends LinearLayout {

    /** The extra key for the feature code. */
    public static final String EXTRA_FEATURE = "feature_type";

    /**
     * The feature codes are distinct powers of two. They are used as the switch keys in targetOf,
     * addCard and describe, as descViews keys, and as the EXTRA_FEATURE value.
     */
    private static final int FEATURE_JUNK = 1;
    private static final int FEATURE_BOOST = 4;
    private static final int FEATURE_BATTERY = 8;
    private static final int FEATURE_COOLER = 16;
    private static final int FEATURE_SECURITY = 32;
    /** Code the security result page gets for every scan but Wi-Fi; it is the security page too. */
    private static final int FEATURE_SECURITY_OTHER = 64;
    /**
     * The order here is the top-to-bottom order of the cards. FEATURE_SECURITY_OTHER is not
     * listed, so it never gets a card of its own.
     */
    private static final int[] FEATURES = {FEATURE_JUNK, FEATURE_BOOST, FEATURE_COOLER, FEATURE_BATTERY, FEATURE_SECURITY};

    /**
     * The view never starts the activity itself, so the caller decides whether and how to launch
     * the intent.
     */
    public interface FeatureSelectListener {
        void onFeatureSelected(int featureType, Intent intent);
    }

    /**
     * Maps each feature code to its card's description line so prepareAdView can rewrite it. The
     * Smart Charging card (type 0) is not stored, so its fixed text is never replaced.
     */
    private final SparseArray<TextView> descViews = new SparseArray<>();
    /**
     * This is the Smart Charging card's action label. It is assigned only when that card is added,
     * and its parent view is the card itself.
     */
    private TextView smartLockButton;
    private boolean smartLockShown;

    public FeatureFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** The security result page's form: its own feature is the security scan. */
    public int prepareContent(Activity activity, boolean backToMain, FeatureSelectListener listener) {
        // Passing FEATURE_SECURITY leaves the security card out, so at most four feature cards
        // appear.
        return prepareContent(activity, FEATURE_SECURITY, backToMain, listener);
    }

    /** Builds the cards and returns how many there are (0: the page shows its ad instead). */
    public int prepareContent(final Activity activity, int currentFeature, final boolean backToMain,
                              final FeatureSelectListener listener) {
        // Clearing first makes a repeated call rebuild the cards instead of appending to them, and
        // stops descViews from pointing at removed views.
        removeAllViews();
        descViews.clear();
        smartLockShown = false;
        for (final int type : FEATURES) {
            // For example, currentFeature 64 skips the security card, leaving junk, boost, cooler
            // and battery. With quick charging off, the Smart Charging card makes five.
            if (type == currentFeature || (type == FEATURE_SECURITY && currentFeature == FEATURE_SECURITY_OTHER)) {
                continue;
            }
            // Each card's listener captures its own final loop value of type.
            addCard(type, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent is built at tap time from targetOf(type). The extras tell the
                    // opened page whether to go back to main and which card was used.
                    Intent intent = IntentUtils.createActivityStartIntent(activity, targetOf(type));
                    intent.putExtra("back_to_main", backToMain);
                    intent.putExtra(EXTRA_FEATURE, type);
                    listener.onFeatureSelected(type, intent);
                }
            });
        }
        if (!AppPrefs.getBoolean("quick_charging_enable", false)) {
            smartLockShown = true;
            smartLockButton = addCard(0, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pref is set before the card changes, so a later prepareAdView keeps
                    // showing the card as on.
                    AppPrefs.setBoolean("quick_charging_enable", true);
                    showSmartLockOn(v);
                }
            });
        }
        // Fills the empty description lines at once, so a freshly built view already shows the
        // device state.
        prepareAdView();
        // Counts only the cards built here; for example, currentFeature 1 with quick charging on
        // gives 4. Zero is possible only if FEATURES were emptied.
        return getChildCount();
    }

    /** Brings the cards up to date just before they are revealed in the ad area. */
    public void prepareAdView() {
        for (int i = 0; i < descViews.size(); i++) {
            descViews.valueAt(i).setText(describe(descViews.keyAt(i)));
        }
        // Covers the pref being turned on elsewhere after the cards were built. The button's
        // parent is the card, because addCard adds the button directly to it.
        if (smartLockButton != null && AppPrefs.getBoolean("quick_charging_enable", false)) {
            showSmartLockOn((View) smartLockButton.getParent());
        }
    }

    /** True if the Smart Charging (quick-charging) card was offered. */
    public boolean hasShowSmartLock() {
        return smartLockShown;
    }

    /**
     * Making the card unclickable stops a second tap from running the enable listener again. The
     * disabled button shows the "on" label.
     */
    private void showSmartLockOn(View card) {
        card.setClickable(false);
        smartLockButton.setText(R.string.smart_charging_on);
        smartLockButton.setEnabled(false);
    }

    /**
     * The default branch takes FEATURE_SECURITY and any other code, so every value maps to an
     * activity.
     */
    private static Class<? extends Activity> targetOf(int type) {
        switch (type) {
            case FEATURE_JUNK:
                return JunkCleanActivity.class;
            case FEATURE_BOOST:
                return BoostResultActivity.class;
            case FEATURE_BATTERY:
                return BatterySaveActivity.class;
            case FEATURE_COOLER:
                return CoolerActivity.class;
            default:
                return SecurityScanActivity.class;
        }
    }

    /** Adds one card (type 0 is Smart Charging) and returns its action label. */
    private TextView addCard(int type, OnClickListener click) {
        Context ctx = getContext();
        int icon;
        int title;
        int action;
        // The default branch is the Smart Charging card (type 0), which reuses the battery icon.
        switch (type) {
            case FEATURE_JUNK:
                icon = R.drawable.ico_notify_cleaner; title = R.string.page_junk_clean; action = R.string.clean;
                break;
            case FEATURE_BOOST:
                icon = R.drawable.ico_notify_boost; title = R.string.page_phone_boost; action = R.string.boost_do_boost;
                break;
            case FEATURE_BATTERY:
                icon = R.drawable.ico_notify_battery; title = R.string.page_battery_save; action = R.string.notify_save_battery_action;
                break;
            case FEATURE_COOLER:
                icon = R.drawable.ico_notify_temperature; title = R.string.page_cooler; action = R.string.notify_cooler_action;
                break;
            case FEATURE_SECURITY:
                icon = R.drawable.ico_notify_security; title = R.string.page_security_scan; action = R.string.notify_security_check;
                break;
            default:
                icon = R.drawable.ico_notify_battery; title = R.string.smart_charging; action = R.string.enable;
                break;
        }
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(ScreenUtils.dp2Px(16), ScreenUtils.dp2Px(14), ScreenUtils.dp2Px(16), ScreenUtils.dp2Px(14));
        // Each card gets its own white rounded background, because a GradientDrawable holds its
        // own state.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(ScreenUtils.dp2Px(4));
        card.setBackground(bg);
        card.setOnClickListener(click);

        ImageView iconView = new ImageView(ctx);
        iconView.setImageResource(icon);
        card.addView(iconView, new LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40)));

        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(VERTICAL);
        texts.setPadding(ScreenUtils.dp2Px(12), 0, ScreenUtils.dp2Px(12), 0);
        texts.addView(text(ctx, ctx.getString(title), 16, 0xFF4E586A));
        // Feature cards start with an empty description until describe fills it. Only the Smart
        // Charging card has fixed text.
        TextView desc = text(ctx, type == 0
                ? ctx.getString(R.string.feature_fill_smart_charging_des) : "", 13, 0x8F4E586A);
        texts.addView(desc);
        // Zero width with weight 1 lets the text column take whatever width is left between the
        // 40dp icon and the button.
        card.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        TextView button = text(ctx, ctx.getString(action), 14, Color.WHITE);
        button.setBackgroundResource(R.drawable.btn_green_selector_round100dp);
        button.setPadding(ScreenUtils.dp2Px(16), ScreenUtils.dp2Px(6), ScreenUtils.dp2Px(16), ScreenUtils.dp2Px(6));
        card.addView(button);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(ScreenUtils.dp2Px(8), ScreenUtils.dp2Px(4), ScreenUtils.dp2Px(8), ScreenUtils.dp2Px(4));
        addView(card, lp);
        // Type 0 is left out of descViews, so prepareAdView has no entry to rewrite for it.
        if (type != 0) {
            descViews.put(type, desc);
        }
        // Returns the button rather than the card; showSmartLockOn reaches the card through
        // getParent.
        return button;
    }

    /** The card's line about the device's current state. */
    private String describe(int type) {
        Context ctx = getContext();
        switch (type) {
            case FEATURE_JUNK: {
                // A positive size is shown formatted (for example "1.2 MB"). Zero or a negative
                // value falls back to the "none" text.
                long junk = JunkPreScanManager.getInstance().getLastPreScanJunkSize();
                return junk > 0 ? ctx.getString(R.string.feature_fill_junk_des, Formatter.formatShortFileSize(ctx, junk))
                        : ctx.getString(R.string.feature_fill_junk_des_none);
            }
            case FEATURE_BOOST: {
                long total = MemoryUtil.total();
                // The percent in use is computed in long arithmetic: total 4000 with 1000
                // available gives 3000*100/4000 = 75. The total > 0 check prevents a division by
                // zero.
                return total > 0 ? ctx.getString(R.string.feature_fill_boost_des, (total - MemoryUtil.available()) * 100 / total)
                        : ctx.getString(R.string.feature_fill_boost_des_none);
            }
            case FEATURE_BATTERY: {
                Intent battery = batteryState(ctx);
                // Missing data leaves level at -1, which selects the "none" text. For example,
                // level 45 on scale 50 gives 45*100/50 = 90.
                int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery == null ? 100 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                return level >= 0 && scale > 0 ? ctx.getString(R.string.feature_fill_battery_des, level * 100 / scale)
                        : ctx.getString(R.string.feature_fill_battery_des_none);
            }
            case FEATURE_COOLER: {
                Intent battery = batteryState(ctx);
                // BatteryManager reports the temperature in tenths of a degree Celsius, so 357
                // becomes 35 after integer division. Zero or a missing value shows the "none"
                // text.
                int temp = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                return temp > 0 ? ctx.getString(R.string.feature_fill_cooler_temp_des, temp / 10)
                        : ctx.getString(R.string.feature_fill_cooler_temp_des_none);
            }
            default:
                // The security card has a fixed line that does not depend on device state.
                return ctx.getString(R.string.feature_fill_security_des);
        }
    }

    /** The last battery broadcast (sticky), or null if none was sent yet. */
    private static Intent batteryState(Context ctx) {
        // Registering a null receiver only returns the sticky ACTION_BATTERY_CHANGED intent and
        // leaves no receiver registered. The application context is used so the call does not
        // depend on the card's own context.
        return ctx.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private TextView text(Context ctx, String value, int sp, int color) {
        TextView view = new TextView(ctx);
        view.setText(value);
        // Sizes are in sp, so the text scales with the user's font-size setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

}
