/*
 * Drives the security card on the home page: it loads card content into a custom scroll view,
 * shows how many stored security problems are still unhandled, previews apps suggested for
 * locking, and routes taps on its tiles to the scan, locker, battery, boost and junk-clean
 * screens. doInit builds everything once, and pageOnResume reloads the problem list and repeats
 * the status refresh. Scroll callbacks track whether the card is pulled fully up. That decides
 * whether the icon animation runs and whether the native ad is refreshed. The inner ad config sets
 * adShown when an ad is displayed, which stops refreshes driven by scrolling.
 */
package cleaner.brk.security5.home.card;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.activity.BatterySaveActivity;
import cleaner.brk.security5.activity.BoostResultActivity;
import cleaner.brk.security5.activity.ChildLockerActivity;
import cleaner.brk.security5.activity.JunkCleanActivity;
import cleaner.brk.security5.activity.SecurityScanActivity;
import cleaner.brk.security5.activity.SecurityScanResultActivity;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.home.base.BasePage;
import cleaner.brk.security5.manager.AppLockerManager;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.manager.ServerConfig;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.model.repo.LockerAppDao;
import cleaner.brk.security5.model.repo.SecurityProblemDao;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.AppConstants;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.NetworkUtils;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.util.ToastUtils;
import cleaner.brk.security5.view.MainPageScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own click listener for every bound tile and as the scroll callback of its
 * MainPageScrollView. Views are reached only from doInit onward.
 */
public class SecurityCard extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollCallback {

    /**
     * Set by a user scroll at state 4 and cleared by a user scroll at state 3. While it is true,
     * becomeVisible refreshes the ad instead of restarting the icon animation.
     */
    private boolean cardFullyShown;//安全卡片是否完全显示出来（上滑安全主页）
    /**
     * Only ever set to true, by SecurityCardAd.onAdShow. Nothing in this class resets it, so after
     * the first shown ad, onScroll no longer asks for refreshes.
     */
    private boolean adShown;

    private MainPageScrollView scrollView;

    /**
     * Snapshot of unhandled problems from SecurityProblemDao, filled in initViews and replaced in
     * pageOnResume. Its size picks the status text and colours, and which screen a tap on the
     * status opens; the list itself is passed along as an extra.
     */
    private ArrayList<SecurityProblemInfo> unHandleProblems = new ArrayList<>();
    /**
     * Suggested package names from the latest loadLockerApps callback, cleared and refilled each
     * time and sent to ChildLockerActivity. It stays empty until the first callback arrives.
     */
    private ArrayList<String> lockerAppPackages = new ArrayList<>();



    private NativeAdManager adManager;
    private View adContainerView;
    /**
     * Inflated with no parent and handed to the scroll view by prepareContent. Its own children,
     * such as the cooler text, are looked up through this reference.
     */
    private ViewGroup cardRootView;

    /**
     * Both are cached on the first successful startIconAnimation call. The same Animation instance
     * is then restarted and cancelled as visibility and scrolling change.
     */
    private ImageView bgImageView;
    private Animation iconAnimation;

    /**
     * Sizes the stub to LIST_HEIGHT and gives the wrapper a minimum height of CONTENT_HEIGHT
     * before prepareContent, so the scroll view receives content already sized.
     */
    private void initViews() {
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);

        cardRootView = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_security_card_root, null);
        // These params are cast to LinearLayout.LayoutParams, so layout_stub's parent in the
        // inflated layout must be a LinearLayout, or the cast throws.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardRootView.findViewById(R.id.layout_stub).getLayoutParams();
        params.height = AppConstants.LIST_HEIGHT;
        cardRootView.findViewById(R.id.layout_stub).setLayoutParams(params);

        adContainerView = cardRootView.findViewById(R.id.layout_ad_root);

        cardRootView.findViewById(R.id.layout_card_wrapper).setMinimumHeight(AppConstants.CONTENT_HEIGHT);
        scrollView.prepareContent(activityRef.get(), cardRootView);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));

        // Maps stub ids inside the scroll view to real views; both the status-text stub and the
        // scan stub map to layout_security_scan.
        scrollView.bindStubAction(new HashMap<Integer, View>() {{
            put(R.id.tv_security_status_stub, findViewById(R.id.layout_security_scan));
            put(R.id.layout_security_scan_stub, findViewById(R.id.layout_security_scan));
        }});

        // Loaded here so that updateStatusView, which runs later in doInit, already sees the
        // count.
        unHandleProblems.addAll(SecurityProblemDao.getUnHandleProblem());
        FontHelper.setFontTypeForIds(getView(), new int[]{
                R.id.tv_security_status
        });

        startIconAnimation();

        initCooler();
        initClickCooler();

    }

    /**
     * nextInt(10) yields 0 to 9, so the percentage is 5 to 14; a draw of 3 gives 8. The seed is
     * the current time, so the figure can change between inits. It is formatted into the
     * description and rendered as HTML.
     */
    public void initCooler() {
        Random rand = new Random(System.currentTimeMillis());
        int randPercent = rand.nextInt(10) + 5;

        TextView coolerDesView = cardRootView.findViewById(R.id.tv_feature_fill_cooler_des);
        coolerDesView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.feature_fill_cooler_des), randPercent + "")));
    }

    /**
     * The click is handed to the application object together with the current activity. The cooler
     * button is not in bindClickListeners and relies only on this listener.
     */
    public void initClickCooler() {
        cardRootView.findViewById(R.id.tv_cpu_cooler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ApplicationEx.getInstance().onClickCooler(activityRef.get());

            }
        });
    }


    /**
     * The three main feature tiles are handled first and return early. Every launch in the switch
     * is posted to the UI thread with a 200 ms delay, and activityRef is read again when the
     * runnable runs.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (onClickExtraButton(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.layout_network_scan:
                // When offline, the network scan is refused with a long toast, and no intent is
                // built.
                if (!NetworkUtils.isConnected(activityRef.get())) {
                    ToastUtils.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
                    return;
                }
                intent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-WIFI");
                // The scan_type values sent are 1, 4 and 32 for the three single scans. The
                // full-disk scan sends none.
                intent.putExtra("scan_type", 1);
                // Copied into a final local because intent is reassigned across cases, and the
                // anonymous Runnable can only capture an effectively final variable.
                final Intent finalIntent = intent;
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(finalIntent);
                    }
                });
                return;
            case R.id.layout_virus_scan:
                intent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-病毒");
                intent.putExtra("scan_type", 4);
                final Intent finalIntent2 = intent;
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(finalIntent2);
                    }
                });
                return;
            case R.id.layout_spite_scan:
                intent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-恶意");
                intent.putExtra("scan_type", 32);
                final Intent finalIntent3 = intent;
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(finalIntent3);
                    }
                });
                return;
            case R.id.layout_card_locker:
                intent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), ChildLockerActivity.class, "应用锁-从主页卡片进入");
                // True only while no app is locked yet. The same flag goes out under two extra
                // keys.
                boolean comeFromlockerCard = LockerAppDao.getLockerAppList().size() == 0;
                intent.putExtra("comeFromlockerCard", comeFromlockerCard);
                intent.putExtra("main_cardview_open_guide_dialog", comeFromlockerCard);
                // Sends the suggestions from the latest loadLockerApps callback. If none has
                // arrived yet, the list is empty.
                intent.putStringArrayListExtra("showImportAppList", lockerAppPackages);
                final Intent finalIntent4 = intent;
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(finalIntent4);
                    }
                });
                return;
            case R.id.layout_security_scan:
            case R.id.tv_security_status:

                // With no unhandled problems a full scan starts. Otherwise the stored problems go
                // to the result screen as a Serializable ArrayList extra, so each element must
                // serialize.
                if (unHandleProblems.size() == 0) {
                    intent = IntentUtils.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-全盘");
                    final Intent finalIntent5 = intent;
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(finalIntent5);
                        }
                    });
                } else {
                    // This builder takes no from label, so the label is carried in parent_type
                    // instead.
                    intent = IntentUtils.createActivityStartIntent(activityRef.get(), SecurityScanResultActivity.class);
                    intent.putExtra("unHandle_problem", unHandleProblems);
                    intent.putExtra("parent_type", "安全扫描-全盘");
                    final Intent finalIntent6 = intent;
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(finalIntent6);
                        }
                    });
                }
                return;

            default:
                break;
        }
    }

    /**
     * initLazy is passed straight to BasePage, which decides when doInit runs. No views are
     * touched here.
     */
    public SecurityCard(Activity activity, int resId, boolean initLazy) {
        super(activity, resId, initLazy);
    }

    /**
     * Returns true when the id is one of the three main feature tiles, after starting its activity
     * at once, without the delay used in onClick. Any other id returns false, so onClick goes on
     * to its own switch.
     */
    public boolean onClickExtraButton(View v) {
        int id = v.getId();

        Log.d("lol", "onClickExtraButton " + id);

        boolean result = true;
        switch (id) {


            case R.id.layout_main_battery: {
                // A plain Intent with no from label, unlike the launches in onClick.
                Intent intent = new Intent(activityRef.get(), BatterySaveActivity.class);
                activityRef.get().startActivity(intent);
            }
            break;
            case R.id.layout_main_boost: {
                Intent intent = new Intent(activityRef.get(), BoostResultActivity.class);
                activityRef.get().startActivity(intent);
            }
            break;
            case R.id.layout_main_cleaner: {
                Intent intent = new Intent(activityRef.get(), JunkCleanActivity.class);
                activityRef.get().startActivity(intent);
            }
            break;
            default: {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void doInit() {
        // Order matters: initViews creates scrollView and loads the problems that
        // updateStatusView reads, and the ad manager must exist before becomeVisible or onScroll
        // call refreshAD.
        initViews();
        initAdManager();
        bindClickListeners();
        updateStatusView();
    }

    private void initAdManager() {
        // Empty Facebook unit id and tag, ad type 2, and not a banner.
        adManager = new NativeAdManager(new SecurityCardAd(getView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));

        adManager.setRefreshWhenClicked(true);
    }

    /**
     * tv_cpu_cooler is left out because initClickCooler gives it a separate listener.
     */
    private void bindClickListeners() {
        bindClicks(new int[]{
                R.id.layout_network_scan,
                R.id.layout_virus_scan,
                R.id.layout_spite_scan,
                R.id.layout_security_scan,
                R.id.layout_card_locker,
                R.id.tv_security_status,
                R.id.layout_main_battery,
                R.id.layout_main_boost,
                R.id.layout_main_cleaner,
        }, this);
    }

    /**
     * Has two states. With 3 unhandled problems, the status shows un_deal_danger_tips formatted
     * with 3, on a yellow button with yellow artwork. With none, it shows the plain scan label in
     * green. The stub in the scroll view then copies whatever text was just set, so both copies
     * match.
     */
    private void updateStatusView() {
        if (unHandleProblems.size() > 0) {
            findViewById(TextView.class, R.id.tv_security_status).setText(String.format(ResourceUtils.getString(R.string.un_deal_danger_tips), unHandleProblems.size()));
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_yellow_selector_round100dp);
            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_bg_yellow));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_center_yellow));
        } else {
            findViewById(TextView.class, R.id.tv_security_status).setText(R.string.security_scan);
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_green_selector_round100dp);
            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_bg));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_center));
        }

        ((TextView) scrollView.getStubView(R.id.tv_security_status_stub)).setText(findViewById(TextView.class, R.id.tv_security_status).getText());

        // The hot dot shows only when the stored last_hot_dot_feature value equals 16. An unset
        // pref reads as 0 and hides it.
        findViewById(R.id.tv_hotDot_security).setVisibility(16 == AppPrefs.getInt("last_hot_dot_feature", 0) ? View.VISIBLE : View.GONE);

        // Every status refresh ends by requesting locker suggestions again, so a resume also
        // rebuilds the locker preview.
        loadLockerApps();
    }

    /**
     * On the first call, loads the view and the animation. If the view is not found, nothing
     * starts, and the next call tries again. Later calls reuse the cached pair.
     */
    private void startIconAnimation() {

        if (bgImageView == null) {
            bgImageView = findViewById(ImageView.class, R.id.iv_security_bg);
            iconAnimation = AnimationUtils.loadAnimation(activityRef.get(), R.anim.security_circle_animation);
        }

        if (bgImageView != null && iconAnimation != null) {
            bgImageView.startAnimation(iconAnimation);
        }


    }

    /**
     * Only cancels the shared Animation. startIconAnimation restarts that same instance.
     */
    private void stopIconAnimation() {
        if (iconAnimation != null) {
            iconAnimation.cancel();
        }
    }

    /**
     * If the card was left pulled up, showing the page refreshes the ad and leaves the icon still.
     * Otherwise it only restarts the icon animation.
     */
    @Override
    public void becomeVisible() {
        super.becomeVisible();
        if (cardFullyShown)
            adManager.refreshAD();


        if (!cardFullyShown) {
            startIconAnimation();
        }
    }

    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        stopIconAnimation();
    }

    /**
     * didInit guards the reload because scrollView and the card views exist only after doInit. The
     * list is cleared before refilling, so counts are not doubled.
     */
    @Override
    public void pageOnResume() {
        super.pageOnResume();
        if (didInit()) {

            unHandleProblems.clear();
            unHandleProblems.addAll(SecurityProblemDao.getUnHandleProblem());
            updateStatusView();
        }
    }

    /**
     * Asks AppLockerManager for suggested apps and rebuilds the preview in its callback. When some
     * apps are already locked, it hides the check view and shows the locked count. Otherwise it
     * shows the check view and a tip that depends on whether there are any suggestions.
     */
    private void loadLockerApps() {
        AppLockerManager.getInstance().getShouldAppLockerList(true, new AppLockerManager.BoostResultListener() {
            @Override
            public void OnResultListener(Object result) {
                List<String> suggestedApps = (List<String>) result;
                List<String> lockerApps = LockerAppDao.getLockerAppList();

                LinearLayout lockerApplayout = scrollView.findViewById(R.id.layout_card_locker_apps);
                // Cleared first so that repeated callbacks, one per status refresh, do not stack
                // icons or package names.
                lockerApplayout.removeAllViews();
                lockerAppPackages.clear();
                lockerAppPackages.addAll(suggestedApps);

                if (lockerApps.size() != 0) {
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.GONE);
                    String lockerCardDes = ResourceUtils.getString(R.string.locker_card_des_none);
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(Html.fromHtml(String.format(lockerCardDes, FileSizeFormatter.formatLocaleInteger(lockerApps.size()))));
                } else {
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.VISIBLE);
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(suggestedApps.size() == 0 ? ResourceUtils.getString(R.string.locker_tip) : ResourceUtils.getString(R.string.feature_fill_locker_des));

                    // The row has at most four slots. With 4 or fewer suggestions each gets an
                    // icon, so 4 gives 4 icons. With more, 3 icons are drawn and a more icon fills
                    // the fourth slot, so 7 gives 3 icons plus more.
                    int count = suggestedApps.size() > 4 ? 3 : suggestedApps.size();
                    for (int i = 0; i < count; i++) {
                        ImageView imageView = new ImageView(ApplicationEx.getInstance());
                        imageView.setImageBitmap(PackageUtil.getPackageBitmapIcon(suggestedApps.get(i)));
                        // Each icon is 40 dp square with a 16 dp gap on its right, aligned to the
                        // bottom of the row.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
                        params.rightMargin = ScreenUtils.dp2Px(16);
                        params.gravity = Gravity.BOTTOM;
                        imageView.setLayoutParams(params);
                        lockerApplayout.addView(imageView);
                    }

                    if (suggestedApps.size() > 4) {
                        ImageView imageView = new ImageView(ApplicationEx.getInstance());
                        imageView.setBackgroundResource(R.drawable.ico_more);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
                        params.rightMargin = ScreenUtils.dp2Px(16);
                        params.gravity = Gravity.BOTTOM;
                        imageView.setLayoutParams(params);
                        lockerApplayout.addView(imageView);
                    }
                }
            }
        });
    }

    @Override
    public void onScroll(int scrollY, int state, boolean user) {
        // Refreshes the ad on state 4 with the view scrolled over 5 dp, user-driven or not, but
        // only until onAdShow sets adShown; after that, scrolling no longer triggers a refresh.
        if (4 == state && scrollY > ScreenUtils.dp2Px(5) && !adShown)
            if (ServerConfig.getInstance().isMainSecurityAdEnable()) {
                // The server-side switch isMainSecurityAdEnable must also be on for a refresh to
                // be requested.
                adManager.refreshAD();
            }

        // Only user-driven scrolls change cardFullyShown. The slide-up event is logged only on the
        // change from not shown to shown, so repeated state-4 scrolls log it once.
        if (4 == state && user) {

            if (!cardFullyShown) {
                Statistics.logEvent("安全主页上滑");
            }
            cardFullyShown = true;

            stopIconAnimation();
        } else if (3 == state && user) {
            cardFullyShown = false;

            startIconAnimation();
        }
    }


    /**
     * Supplies the native ad layout, 8 dp side margins and 24 dp media padding, and reports the
     * first display back through the outer adShown flag.
     */
    private class SecurityCardAd extends AdViewConfig {


        public SecurityCardAd(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
            super(rootView, fbKey, admobKey, admobType, unitTag, isBanner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getAdViewMarginRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(24);
        }

        /**
         * Runs the base handling first, then sets adShown, which stops onScroll from requesting
         * further refreshes.
         */
        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }
    }
}
