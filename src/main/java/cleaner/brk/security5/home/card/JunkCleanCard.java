/*
 * Drives a home-page card that shows storage use (a circle plus internal and SD-card bars), a
 * clean button whose colour and label follow whether the device counts as optimal, and a CPU panel
 * listing the busiest apps. doInit builds the views, the native ad and the click listeners in that
 * order. Visibility and scroll callbacks start and stop a 5-second CPU polling task, and each
 * result is posted back to the UI thread. refreshCleanState runs on init, resume and pre-scan
 * events, and compares isOptimal with a stored flag to choose between an animated junk-to-optimal
 * transition and a static state. Ad refreshes follow scrolling until an ad has shown.
 */
package cleaner.brk.security5.home.card;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.activity.CpuUsageListActivity;
import cleaner.brk.security5.activity.JunkCleanActivity;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.whitelist.PackageWhitelist;
import cleaner.brk.security5.home.base.BasePage;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.manager.JunkPreScanManager;
import cleaner.brk.security5.manager.ServerConfig;
import cleaner.brk.security5.model.events.JunkPreScanEvent;
import cleaner.brk.security5.model.pojo.AppItem;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.DateUtils;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.AppConstants;
import cleaner.brk.security5.util.ProcessMonitor;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.view.CircleProgressBar;
import cleaner.brk.security5.view.MainPageScrollView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class JunkCleanCard extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollCallback {
    private ViewGroup cardRootView;
    private MainPageScrollView scrollView;
    TextView circleStorageValue;
    ProgressBar romProgressBar;
    ProgressBar sdcardProgressBar;
    TextView junkCleanButton;
    TextView junkCleanButtonStub;
    CircleProgressBar storageCircleBar;
    TextView romValueText;
    TextView sdcardValueText;
    TextView storagePercentText;
    private NativeAdManager adManager;
    /**
     * Set true by onScroll when the user scrolls in state 4 and false in state 3. becomeVisible
     * reads it to decide whether to resume CPU polling and refresh the ad.
     */
    private boolean isScrolledDown;
    /**
     * Set by JunkCleanCardAd.onAdShow. Once true, onScroll stops asking adManager for new ads.
     */
    private boolean adShown;

    /**
     * Guards startCpuPolling and stopCpuPolling so the CPU task is scheduled at most once and
     * removed only when scheduled. Both methods also synchronize on cpuUsageTask.
     */
    private AtomicBoolean taskRunning = new AtomicBoolean(false);

    Runnable cpuUsageTask = new Runnable() {
        public void run() {
            // Runs on whatever thread TaskScheduler uses for the fixed-rate schedule, so the list
            // is built off the view code and only updateCpuCard touches views.
            final List<AppItem> appList = ProcessMonitor.getRealTimeCpuUsageList(15, true);
            List<String> whitelistedPackages = PackageWhitelist.decodedPackages;
            // Drop whitelisted packages and the "top" process itself
            for(int i = appList.size() -1 ; i >= 0 ; i --) {
                AppItem appItem = appList.get(i);
                if(whitelistedPackages.contains(appItem.appName) || appItem.appName.equals("top")) {
                    appList.remove(appItem);
                }
            }
            // Views may only be changed on the UI thread, so the filtered list is handed over
            // through runOnUiThread.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCpuCard(appList);
                }
            });
        }
    };

    public JunkCleanCard(Activity activity, int resId,boolean initLazy) {
        super(activity, resId,initLazy);
    }

    /**
     * initViews must run first, because bindClickListeners uses cardRootView, which initViews
     * creates. CPU polling starts here only for a visible page. Later starts come from
     * becomeVisible and onScroll.
     */
    @Override
    protected void doInit() {
        initViews();
        initAd();
        bindClickListeners();
        if (visible) {
            if (shouldPlayAnimation()) {
                playStorageAnimation();
            }
            startCpuPolling();
        }
    }

    /**
     * Each click target maps to one screen. The string passed along becomes the "parent_type"
     * extra of the started activity, and the four junk-clean targets each send a different label.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.ll_card_cpu_info:
            case R.id.tv_cpu_usage_view:
                openCpuUsage("实时cpu-从主页卡片进入");
                break;

            case R.id.ll_card_storage_space:
                openJunkClean("垃圾清理-首页-柱状进度条");
                break;

            case R.id.layout_storage_circle:
                openJunkClean("垃圾清理-首页-圆形进度条");
                break;

            case R.id.tv_junk_clean_button:
                openJunkClean("垃圾清理-首页-清理按钮");
                break;
            default:
                break;
        }

    }


    /**
     * The didInit guard matters because refreshCleanState uses views that only exist after doInit
     * has run initViews.
     */
    @Override
    public void pageOnResume() {
        super.pageOnResume();
        if (didInit()) {
            refreshCleanState();
        }
    }

    /**
     * CPU polling and the ad refresh resume only if the user had scrolled down before the page was
     * hidden. The storage animation is replayed subject to shouldPlayAnimation.
     */
    @Override
    public void becomeVisible() {
        super.becomeVisible();
        if (didInit()) {
            if (isScrolledDown) {
                adManager.refreshAD();
                startCpuPolling();
            }
            if (shouldPlayAnimation()) {
                playStorageAnimation();
            }
        }

    }

    /**
     * Stops CPU polling whenever the page is hidden, so the 5-second task does not keep running in
     * the background.
     */
    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        stopCpuPolling();
    }

    /**
     * Removes the CPU task from the scheduler directly. taskRunning is left as it is.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskScheduler.removeScheduledTask(cpuUsageTask);
    }

    /**
     * When a JunkPreScanEvent is delivered, this re-reads the last pre-scan size and redraws the
     * clean state, which can switch the button between junk and optimal.
     */
    public void onEventMainThread(JunkPreScanEvent event) {
        refreshCleanState();
    }

    /**
     * Applies the custom font to title and value views. The first group is looked up in the page
     * view; the other two are looked up inside the storage and CPU sub-cards of cardRootView,
     * where ids such as tv_card_title repeat.
     */
    private void applyFonts() {
        FontHelper.setFontTypeForIds(getView(), new int[]{
                R.id.tv_storage_percent,
                R.id.tv_circle_storage_title,
                R.id.tv_circle_storage_value,
                R.id.tv_junk_clean_button
        });
        if (null != cardRootView) {
            FontHelper.setFontTypeForIds(cardRootView.findViewById(R.id.ll_card_storage_space), new int[]{
                    R.id.tv_card_title,
                    R.id.tv_rom_value,
                    R.id.tv_rom_action,
                    R.id.tv_sdcard_action
            });
            FontHelper.setFontTypeForIds(cardRootView.findViewById(R.id.ll_card_cpu_info), new int[]{
                    R.id.tv_card_title,
                    R.id.tv_line_high,
                    R.id.tv_line_low,
                    R.id.tv_usage_first,
                    R.id.tv_usage_second,
                    R.id.tv_usage_third,
                    R.id.tv_cpu_usage,
                    R.id.tv_cpu_usage_view
            });
        }
    }


    /**
     * Inflates the card content, hands it to the scroll view, and caches every view that later
     * methods update. The cached fields must be set before initCpuLabels, applyFonts and
     * refreshCleanState run at its end.
     */
    private void initViews() {
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);
        cardRootView = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_clean_card_root, null);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardRootView.findViewById(R.id.layout_stub).getLayoutParams();
        // The stub's height is fixed to AppConstants.LIST_HEIGHT. The getLayoutParams cast assumes
        // the stub sits in a LinearLayout.
        params.height = AppConstants.LIST_HEIGHT;
        cardRootView.findViewById(R.id.layout_stub).setLayoutParams(params);
        cardRootView.findViewById(R.id.layout_card_wrapper).setMinimumHeight(AppConstants.CONTENT_HEIGHT);
        scrollView.prepareContent(activityRef.get(), cardRootView);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));
        // Pairs each stub id inside cardRootView with the real page view it stands for: the
        // storage circle and the clean button.
        scrollView.bindStubAction(new HashMap<Integer, View>() {
            {
                put(R.id.layout_storage_circle_stub, findViewById(R.id.layout_storage_circle));
                put(R.id.tv_junk_clean_button_stub, findViewById(R.id.tv_junk_clean_button));
            }
        });
        junkCleanButton = (TextView) findViewById(R.id.tv_junk_clean_button);
        // The stub button's text is kept in step with junkCleanButton by the state and animation
        // methods.
        junkCleanButtonStub = cardRootView.findViewById(R.id.tv_junk_clean_button_stub);
        storagePercentText = (TextView) findViewById(R.id.tv_storage_percent);
        circleStorageValue = (TextView) findViewById(R.id.tv_circle_storage_value);
        storageCircleBar = (CircleProgressBar) findViewById(R.id.pb_storage_circle_bar);
        // With a start angle of -90 and clockwise drawing, the circle progress starts at the top.
        storageCircleBar.setStartAngle(-90);
        storageCircleBar.setClockwise(true);
        romValueText = cardRootView.findViewById(R.id.tv_rom_value);
        romProgressBar = cardRootView.findViewById(R.id.pb_storage_rom);
        sdcardValueText = cardRootView.findViewById(R.id.tv_sdcard_value);
        sdcardProgressBar = cardRootView.findViewById(R.id.pb_storage_sdcard);
        // Hides the SD-card row when the reported external total is 0 or less. Its views are still
        // cached and updated.
        boolean hasExternalSdcard = (ScreenUtils.getExternalSDCardTotalSize() > 0);
        if (hasExternalSdcard) {
            cardRootView.findViewById(R.id.layout_storage_sdcard).setVisibility(View.VISIBLE);
        } else {
            cardRootView.findViewById(R.id.layout_storage_sdcard).setVisibility(View.GONE);
        }
        initCpuLabels();
        applyFonts();
        refreshCleanState();
    }

    /**
     * Fills the CPU panel before the first poll result: the 70 and 30 labels, 0 for each of the
     * three app slots, and "CPU: 0" for the total.
     */
    private void initCpuLabels() {
        ((TextView) cardRootView.findViewById(R.id.tv_line_high)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(70)));
        ((TextView) cardRootView.findViewById(R.id.tv_line_low)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(30)));
        ((TextView) cardRootView.findViewById(R.id.tv_usage_first)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(0)));
        ((TextView) cardRootView.findViewById(R.id.tv_usage_second)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(0)));
        ((TextView) cardRootView.findViewById(R.id.tv_usage_third)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(0)));
        ((TextView) cardRootView.findViewById(R.id.tv_cpu_usage)).setText(getCpuUsageSpan(0));
    }

    /**
     * Sums versionCode over every remaining AppItem, not only the first three, and shows that sum
     * as the total CPU figure. For example, items with 12, 5 and 3 give a total of 20. Up to three
     * slots get an icon and a value, and slots past the list size keep their previous contents.
     */
    private void updateCpuCard(List<AppItem> appList){
        Logger.logDebug("cpu-card","update card view!");
        int totalCpu = 0;
        for(AppItem appItem : appList) {
            totalCpu += appItem.versionCode;
        }
        ((TextView) cardRootView.findViewById(R.id.tv_cpu_usage)).setText(getCpuUsageSpan(totalCpu));
        if(appList.size() > 0) {
            AppItem appItem = appList.get(0);
            ImageView imageView = cardRootView.findViewById(R.id.iv_icon_first);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(PackageUtil.getPackageBitmapIcon(appItem.appName));
            ((TextView) cardRootView.findViewById(R.id.tv_usage_first)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(appItem.versionCode)));
        }

        if(appList.size() > 1) {
            AppItem appItem = appList.get(1);
            ImageView imageView = cardRootView.findViewById(R.id.iv_icon_second);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(PackageUtil.getPackageBitmapIcon(appItem.appName));
            ((TextView) cardRootView.findViewById(R.id.tv_usage_second)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(appItem.versionCode)));
        }
        if(appList.size() > 2) {
            AppItem appItem = appList.get(2);
            ImageView imageView = cardRootView.findViewById(R.id.iv_icon_third);
            imageView.setImageBitmap(PackageUtil.getPackageBitmapIcon(appItem.appName));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ((TextView) cardRootView.findViewById(R.id.tv_usage_third)).setText(String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(appItem.versionCode)));
        }
    }

    /**
     * Shared by both static states. It writes text and bar progress from the current ScreenUtils
     * figures, with no animation.
     */
    private void refreshStorageViews() {
        storagePercentText.setText(getStoragePercentText());
        circleStorageValue.setText(getStorageSizeText());
        storageCircleBar.setProgress((int) ScreenUtils.storagePercent());
        romValueText.setText(getRomSizeSpan());
        romProgressBar.setProgress((int) ScreenUtils.romPercent());
        sdcardValueText.setText(getSdcardSizeSpan());
        sdcardProgressBar.setProgress((int) ScreenUtils.sdcardPercent());
    }

    /**
     * Junk state. Bars, circle and button switch to the yellow styling. When the last pre-scan
     * found junk, both buttons show its formatted size with a "+" through pre_clean_desc;
     * otherwise they show the plain junk_clean label.
     */
    private void showJunkState() {
        romProgressBar.setProgressDrawable(activityRef.get().getResources().getDrawable(R.drawable.drawable_storage_size_bar_yellow));
        sdcardProgressBar.setProgressDrawable(activityRef.get().getResources().getDrawable(R.drawable.drawable_storage_size_bar_yellow));
        storageCircleBar.setCirclePaintColor(ResourceUtils.getColor(R.color.color_FFFFB446));
        junkCleanButton.setBackgroundResource(R.drawable.btn_yellow_selector_round100dp);
        if (JunkPreScanManager.getInstance().getLastPreScanJunkSize() > 0) {
            String junkSizeText = FileSizeFormatter.formatFileSize(activityRef.get(), JunkPreScanManager.getInstance().getLastPreScanJunkSize(), true) + "+";
            junkCleanButton.setText(String.format(ResourceUtils.getString(R.string.pre_clean_desc), junkSizeText));
            junkCleanButtonStub.setText(String.format(ResourceUtils.getString(R.string.pre_clean_desc), junkSizeText));
        } else {
            junkCleanButton.setText(R.string.junk_clean);
            junkCleanButtonStub.setText(R.string.junk_clean);
        }
        refreshStorageViews();
    }

    /**
     * Optimal state. The same views switch to the green styling and the "optimal" label, without
     * animation.
     */
    private void showOptimalState() {
        romProgressBar.setProgressDrawable(ResourceUtils.getDrawable(R.drawable.drawable_storage_size_bar_green));
        sdcardProgressBar.setProgressDrawable(ResourceUtils.getDrawable(R.drawable.drawable_storage_size_bar_green));
        storageCircleBar.setCirclePaintColor(ResourceUtils.getColor(R.color.color_FF17E269));
        junkCleanButton.setBackgroundResource(R.drawable.btn_green_selector_round100dp);
        junkCleanButton.setText(R.string.optimal);
        junkCleanButtonStub.setText(R.string.optimal);
        refreshStorageViews();
    }

    /**
     * The transition plays only when the card is optimal now and the stored
     * "last_junk_clean_status" is false. The flag defaults to false, so the first optimal refresh
     * also animates. The flag is then overwritten with the current result, so a second refresh in
     * the same state draws the static view.
     */
    private void refreshCleanState() {
        // The hot dot is shown only when the pref "last_hot_dot_feature" equals 1.
        findViewById(R.id.tv_hotDot_clean).setVisibility(1 == AppPrefs.getInt("last_hot_dot_feature", 0) ? View.VISIBLE : View.GONE);
        if (isOptimal()) {
            if (!AppPrefs.getBoolean("last_junk_clean_status", false)) {
                playOptimalTransition();
            } else {
                showOptimalState();
            }
        } else {
            showJunkState();
        }
        AppPrefs.setBoolean("last_junk_clean_status", isOptimal());
    }

    /**
     * setRefreshWhenClicked(true) is passed to NativeAdManager for this card's ad.
     */
    private void initAd() {
        adManager = new NativeAdManager(new JunkCleanCardAd(getView(),"","ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adManager.setRefreshWhenClicked(true);
    }

    /**
     * Must run after initViews, because it dereferences cardRootView.
     */
    private void bindClickListeners() {
        findViewById(R.id.tv_junk_clean_button).setOnClickListener(this);
        findViewById(R.id.layout_storage_circle).setOnClickListener(this);
        cardRootView.findViewById(R.id.ll_card_storage_space).setOnClickListener(this);
        cardRootView.findViewById(R.id.ll_card_cpu_info).setOnClickListener(this);
        cardRootView.findViewById(R.id.tv_cpu_usage_view).setOnClickListener(this);
    }

    /**
     * The activity starts 200 ms after the click, on the UI thread, through TaskScheduler rather
     * than immediately.
     */
    private void openJunkClean(final String parentType) {
        TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
            public void run() {
                Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), JunkCleanActivity.class);
                intent.putExtra("parent_type", parentType);
                activityRef.get().startActivity(intent);
            }
        });
    }

    /**
     * Like openJunkClean, but it also sets "back_to_main" to true in the intent.
     */
    private void openCpuUsage(final String parentType) {
        TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
            public void run() {
                Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), CpuUsageListActivity.class);
                intent.putExtra("parent_type", parentType);
                intent.putExtra("back_to_main", true);
                activityRef.get().startActivity(intent);
            }
        });
    }


    /**
     * "%.0f" rounds, while the circle bar casts with (int), which truncates. For 63.7 % the text
     * reads 64 and the bar gets 63.
     */
    private String getStoragePercentText() {
        String format = String.format("%.0f", ScreenUtils.storagePercent());
        return String.format(ResourceUtils.getString(R.string.format_percent), format);
    }

    /**
     * Adds internal and external figures together. With 40 of 64 GB used internally and no SD card
     * (total 0 and free 0), it formats 40 GB used over 64 GB total.
     */
    private String getStorageSizeText() {
        long internalTotal = ScreenUtils.getTotalRomSize();
        long internalUsed = internalTotal - ScreenUtils.getAvailableRomSize();
        long externalTotal = ScreenUtils.getExternalSDCardTotalSize();
        long externalUsed = externalTotal - ScreenUtils.getExternalSDCardFreeSize();
        return FileSizeFormatter.formatFileSize(activityRef.get(), internalUsed + externalUsed, true, "0B") + " / " + FileSizeFormatter.formatFileSize(activityRef.get(), internalTotal + externalTotal, true, "0B");
    }


    /**
     * Builds "used / total" for internal storage. A ClickableSpan with an empty onClick is used
     * only for its updateDrawState, which paints the used part in the state colour without an
     * underline.
     */
    private SpannableString getRomSizeSpan() {
        final long internalTotal = ScreenUtils.getTotalRomSize();
        long used = internalTotal - ScreenUtils.getAvailableRomSize();
        final String usedSizeText = FileSizeFormatter.formatFileSize(activityRef.get(), used, true, "0B");
        final String romSizeText = usedSizeText + " / " + FileSizeFormatter.formatFileSize(activityRef.get(), internalTotal, true, "0B");
        final int color = getStorageColor(ScreenUtils.storagePercent());
        SpannableString span = new SpannableString(romSizeText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false); //去掉下划线
            }
        };

        // The span covers the used size only, from 0 to usedSizeText.length(). The " / total"
        // part keeps the default colour.
        span.setSpan(clickableSpan, 0, usedSizeText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return span;
    }

    /**
     * Same layout as getRomSizeSpan but for the SD card. The colour comes from getStorageColor,
     * which follows isOptimal.
     */
    private SpannableString getSdcardSizeSpan() {
        final long externalTotal = ScreenUtils.getExternalSDCardTotalSize();
        long externalUsed = externalTotal - ScreenUtils.getExternalSDCardFreeSize();
        final String usedSizeText = FileSizeFormatter.formatFileSize(activityRef.get(), externalUsed, true, "0B");
        final String sdcardSizeText = usedSizeText + " / " + FileSizeFormatter.formatFileSize(activityRef.get(), externalTotal, true, "0B");
        final int color = getStorageColor(ScreenUtils.storagePercent());
        SpannableString span = new SpannableString(sdcardSizeText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false); //去掉下划线
            }
        };

        // The span covers only the used size, from 0 to usedSizeText.length().
        // SPAN_EXCLUSIVE_INCLUSIVE would also cover text inserted at its end.
        span.setSpan(clickableSpan, 0, usedSizeText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return span;
    }

    /**
     * Colours only the number after the 5-character "CPU: " prefix. For 20 the span runs from
     * index 5 to the end of the formatted percent.
     */
    private SpannableString getCpuUsageSpan(int percent) {
        String cpuString = "CPU: ";
        String cpuUsageText = String.format(ResourceUtils.getString(R.string.format_percent),FileSizeFormatter.formatLocaleInteger(percent));
        String cpuText = cpuString + cpuUsageText;
        final int color = ResourceUtils.getColor(R.color.color_FF00C858);
        SpannableString span = new SpannableString(cpuText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(color);
                ds.setUnderlineText(false); //去掉下划线
            }
        };

        span.setSpan(clickableSpan, cpuString.length(), cpuText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return span;
    }


    /**
     * Returns green when isOptimal holds and yellow otherwise. This matches the colours of the two
     * static states.
     */
    private int getStorageColor(double storagePercent) {
        if (isOptimal()) {
            return activityRef.get().getResources().getColor(R.color.color_FF17E269);
        } else {
            return activityRef.get().getResources().getColor(R.color.color_FFFFB446);
        }
    }

    /**
     * Evaluates as junk <= 0 && (recent full clean || recent half clean), where each window is 2 *
     * AlarmManager.INTERVAL_HOUR, or 7,200,000 ms. With no pre-scan junk and a full clean 1 hour
     * ago, the result is true. With a half clean 3 hours ago and no full clean, it is false. Any
     * pre-scan junk above 0 makes it false.
     */
    public static boolean isOptimal() {
        return JunkPreScanManager.getInstance().getLastPreScanJunkSize() <= 0 && (System.currentTimeMillis() - AppPrefs.getLong("last_junk_clean", 0) < 2 * AlarmManager.INTERVAL_HOUR
                || System.currentTimeMillis() - AppPrefs.getLong("last_half_junk_clean", 0) < 2 * AlarmManager.INTERVAL_HOUR);
    }

    /**
     * Returns true if the stored animation time is not today, or if animationShown is still false
     * in this process. After one playback both conditions fail until DateUtils.isToday stops
     * matching the stored time.
     */
    private boolean shouldPlayAnimation() {
        return !DateUtils.isToday(AppPrefs.getLong("last_junk_clean_page_animation_time", 0)) || !animationShown;
    }

    /**
     * Static, so it is shared by every instance and holds only for the life of the process.
     */
    static boolean animationShown = false;

    /**
     * The circle is reset to 0 and then given its target, so it animates up from empty. The two
     * ObjectAnimators drive ProgressBar.setProgress through the "progress" property name, all over
     * 1000 ms. The time and flag written at the end are what shouldPlayAnimation checks.
     */
    private void playStorageAnimation() {
        int storagePercent = (int) ScreenUtils.storagePercent();
        storageCircleBar.setProgressAnim(0);
        storageCircleBar.setProgressAnim(storagePercent);
        storageCircleBar.setAnimationDuration(1000);
        storageCircleBar.startCustomAnimation();

        int romProgress = (int) ScreenUtils.romPercent();
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(romProgressBar, "progress", 0, romProgress);
        progressAnimator.setDuration(1000);
        progressAnimator.start();

        int sdcardProgress = (int) ScreenUtils.sdcardPercent();
        ObjectAnimator sdcardProgressAnimator = ObjectAnimator.ofInt(sdcardProgressBar, "progress", 0, sdcardProgress);
        sdcardProgressAnimator.setDuration(1000);
        sdcardProgressAnimator.start();
        AppPrefs.setLong("last_junk_clean_page_animation_time", System.currentTimeMillis());
        animationShown = true;
    }

    // Animates the switch from the junk state to the optimal state
    private void playOptimalTransition() {
        animateStorageCircle();
        animateJunkButton();
        animateProgressBars();
    }

    /**
     * Swaps the button background for a TransitionDrawable and cross-fades it over 3000 ms.
     * setBackground is used from API 16 (JELLY_BEAN) up, and the older setBackgroundDrawable below
     * that.
     */
    private void animateJunkButton() {
        final TransitionDrawable transitionDrawable = (TransitionDrawable) ResourceUtils.getDrawable(R.transition.clean_btn_bg_transition);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            junkCleanButton.setBackgroundDrawable(transitionDrawable);
        } else {
            junkCleanButton.setBackground(transitionDrawable);
        }
        transitionDrawable.startTransition(3000);
        // This animator runs from alpha 1 to 1, so its only visible effect is the start listener,
        // which sets both button labels to "optimal".
        ObjectAnimator alpha = ObjectAnimator.ofFloat(junkCleanButton, "alpha", 1f, 1f);
        alpha.setDuration(3000);
        alpha.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                junkCleanButton.setText(R.string.optimal);
                junkCleanButtonStub.setText(R.string.optimal);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        alpha.start();
    }

    /**
     * The circle's paint colour fades from yellow to green over 3000 ms. Meanwhile its progress
     * runs in two legs: down to 0 over 1000 ms, then up to the current storage percent over 2000
     * ms.
     */
    private void animateStorageCircle() {
        int startColor = ResourceUtils.getColor(R.color.color_FFFFB446);
        int endColor = ResourceUtils.getColor(R.color.color_FF17E269);
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        valueAnimator.setDuration(3000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                storageCircleBar.setCirclePaintColor((int) animation.getAnimatedValue());
            }

        });
        storageCircleBar.setProgressAnim(0);
        storageCircleBar.setAnimationDuration(1 * 1000);
        // The first leg's end callback starts the second leg and sets a different listener for it.
        // Only that second listener updates the percent and size texts, after the circle has
        // refilled.
        storageCircleBar.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                storageCircleBar.setProgressAnim((int) ScreenUtils.storagePercent());
                storageCircleBar.setAnimationDuration(2 * 1000);
                storageCircleBar.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        storagePercentText.setText(getStoragePercentText());
                        circleStorageValue.setText(getStorageSizeText());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                storageCircleBar.startCustomAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The colour animator and the first progress leg start together, so the 1 s + 2 s legs
        // line up with the 3 s colour fade.
        valueAnimator.start();
        storageCircleBar.startCustomAnimation();
    }

    /**
     * Builds a drain-then-refill sequence for one bar: from its current progress down to 0 in 1000
     * ms, then up to the fresh percent in 2000 ms. The size text is computed here, before the
     * animation starts, and written to the bar's text view when the set ends.
     */
    private AnimatorSet createProgressAnimator(final boolean rom) {
        ProgressBar progressBar = rom ? romProgressBar : sdcardProgressBar;
        final SpannableString text = rom ? getRomSizeSpan() : getSdcardSizeSpan();
        int progress = rom ? (int) ScreenUtils.romPercent() : (int) ScreenUtils.sdcardPercent();

        ObjectAnimator drainAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), 0);
        drainAnimator.setDuration(1000);

        ObjectAnimator refillAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, progress);
        refillAnimator.setDuration(2000);

        AnimatorSet animatorSet = new AnimatorSet();
        // play(...).before(...) makes the refill start only after the drain has finished.
        animatorSet.play(drainAnimator).before(refillAnimator);


        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                (rom ? romValueText : sdcardValueText).setText(text);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        return animatorSet;
    }


    /**
     * Each bar gets its own getDrawable call and its own 3000 ms startTransition, then its
     * drain-and-refill set. The total of 1 s + 2 s matches the fade.
     */
    private void animateProgressBars() {

        TransitionDrawable romTransition = (TransitionDrawable) ResourceUtils.getDrawable(R.transition.clean_progress_bg_transition);
        romProgressBar.setProgressDrawable(romTransition);
        romTransition.startTransition(3000);
        TransitionDrawable sdcardTransition = (TransitionDrawable) ResourceUtils.getDrawable(R.transition.clean_progress_bg_transition);
        sdcardProgressBar.setProgressDrawable(sdcardTransition);
        sdcardTransition.startTransition(3000);
        createProgressAnimator(true).start();
        createProgressAnimator(false).start();
    }

    /**
     * Schedules cpuUsageTask with no initial delay and a 5000 ms period. The flag check inside the
     * lock keeps repeated calls from becomeVisible, doInit and onScroll from scheduling it twice.
     */
    private void startCpuPolling() {
        synchronized (cpuUsageTask) {
            if (!taskRunning.get()) {
                taskRunning.set(true);
                TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0,5 * 1000,cpuUsageTask);
            }
        }
    }

    /**
     * Clears the flag before removing the task, so a later startCpuPolling can schedule it again.
     */
    private void stopCpuPolling() {
        synchronized (cpuUsageTask) {
            if (taskRunning.get()) {
                taskRunning.set(false);
                TaskScheduler.removeScheduledTask(cpuUsageTask);
            }
        }
    }

    /**
     * State 4 is treated as scrolled down and state 3 as scrolled back. Polling and the scrolled
     * flag change only for scrolls made by the user.
     */
    @Override
    public void onScroll(int scrollY, int state, boolean isScrollFromUser) {
        //显示广告
        if (4 == state && scrollY > ScreenUtils.dp2Px(5) && !adShown && ServerConfig.getInstance().isMainCleanAdEnable()) {
            // Requests an ad only in state 4, once scrollY passes 5 dp, while no ad has shown yet
            // and the server config enables the main clean ad.
            adManager.refreshAD();
        }
        //记录是否到底部
        if (4 == state && isScrollFromUser) {
            // The statistics event is logged only on the change into the scrolled-down state, not
            // on every state 4 callback.
            if (!isScrolledDown) {
                Statistics.logEvent("清理主页上滑");
            }
            isScrolledDown = true;
            startCpuPolling();
        } else if (3 == state && isScrollFromUser) {
            isScrolledDown = false;
            stopCpuPolling();
        }
    }

    /**
     * Ad layout settings for this card: the big result layout for Facebook ads, 8 dp side margins
     * and 24 dp media padding. Its onAdShow sets adShown, which stops onScroll from requesting
     * more ads.
     */
    private class JunkCleanCardAd extends AdViewConfig {

        public JunkCleanCardAd(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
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

        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }
    }
}
