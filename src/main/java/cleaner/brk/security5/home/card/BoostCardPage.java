/*
 * Drives the boost card on the home screen: a memory wave with a boost button, CPU temperature,
 * battery-save count, live network speed and name, real-time power drain, a battery usage ranking
 * and a native ad. doInit builds the views, binds clicks and registers a connectivity receiver. A
 * repeating UpdateTask calls updateData every 2 seconds, and updateData hands all view work to the
 * UI thread. becomeVisible and becomeInVisible start and stop that task, the wave and the
 * real-time stats. Bus events arrive through the onEventMainThread overloads. Timestamps kept in
 * AppPrefs decide whether each feature counts as done within the last 30 minutes (1,800,000 ms),
 * which switches the card between its normal and best layouts.
 */
package cleaner.brk.security5.home.card;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.activity.BatteryInstantActivity;
import cleaner.brk.security5.activity.BatteryRankActivity;
import cleaner.brk.security5.activity.BatterySaveActivity;
import cleaner.brk.security5.activity.BoostResultActivity;
import cleaner.brk.security5.activity.CoolerActivity;
import cleaner.brk.security5.activity.NetworkStatusActivity;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.broadcast.NetworkChangeReceiver;
import cleaner.brk.security5.home.base.BasePage;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.BatteryMonitor;
import cleaner.brk.security5.manager.CleanCache;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.manager.MemoryCleanManager;
import cleaner.brk.security5.manager.NetworkSpeedManager;
import cleaner.brk.security5.manager.RealTimeStats;
import cleaner.brk.security5.manager.ServerConfig;
import cleaner.brk.security5.util.AppConstants;
import cleaner.brk.security5.util.BatteryFormat;
import cleaner.brk.security5.util.ChargingTimeEstimator;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.MemoryUtil;
import cleaner.brk.security5.util.NetworkTypeMap;
import cleaner.brk.security5.util.NetworkUtils;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.SpeedFormatter;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.util.StringUtils;
import cleaner.brk.security5.util.ToastUtils;
import cleaner.brk.security5.model.events.BatteryInfo;
import cleaner.brk.security5.model.events.NetworkState;
import cleaner.brk.security5.model.events.NetworkSpeedEvent;
import cleaner.brk.security5.model.events.RealTimeStatsEvent;
import cleaner.brk.security5.model.pojo.ItemState;
import cleaner.brk.security5.model.pojo.AppSpeed;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.view.BoostColorProgressBar;
import cleaner.brk.security5.view.CircleProgressBar;
import cleaner.brk.security5.view.MainPageScrollView;
import cleaner.brk.security5.view.wave.WaveView;

import com.battery.stats.BatteryStatsManager;
import com.batterystats.model.BatteryUsageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The page is its own click listener for every card entry and its own scroll callback. Scrolling
 * decides whether the lower panel counts as expanded.
 */
public class BoostCardPage extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollCallback {
    /**
     * Memory percent at or above which the card turns red, unless a boost ran in the last 30
     * minutes. It is public and static, so other code may change it for all instances.
     */
    public static int boostThreshold = 60;
    private MainPageScrollView scrollView;
    private ViewGroup cardRoot;
    private WaveView waveView;
    private TextView downSpeedText, upSpeedText, networkNameText;
    /**
     * Each pair holds a normal bar and a best bar. Both bars get the same progress, and only the
     * layout holding one of them is visible at a time.
     */
    private BoostColorProgressBar batteryProgressBar, batteryBestProgressBar, temperatureProgressBar, temperatureBestProgressBar;
    private TextView cpuTempDesc;

    /**
     * network
     */
    private ArrayList lastSpeedList;
    /**
     * Totals passed to SpeedFormatter. The sums in refreshNetworkSpeed overwrite them, and so does
     * each speed event.
     */
    private long downSpeed, upSpeed;
    /**
     * Registered in doInit and released in onDestroy. It is null before registration and after
     * release.
     */
    private BroadcastReceiver networkReceiver;

    /**
     * Set when the user scrolls to the end and cleared on scrolling back to the start. It gates
     * the speed and power events, and it keeps the wave paused while the panel is open.
     */
    private boolean boostPanelExpanded = false;
    /**
     * Set by BoostAdView.onAdShow. While it stays false, each becomeVisible tries the ad again.
     */
    private boolean adShown;

    /**
     * Refilled by a worker in pageOnResume and copied into the boost intent. Every read and write
     * locks on the list itself.
     */
    private ArrayList<ItemState> canCleanList = new ArrayList<>();
    /**
     * Refilled by countBatterySaveApps on a worker thread and copied into the battery-save intent
     * under the same lock.
     */
    private ArrayList<ItemState> batteryCleanList = new ArrayList<>();
    /**
     * Last temperature from updateData, written off the UI thread and read on it. Hence the
     * atomic.
     */
    private AtomicInteger temperature = new AtomicInteger(0);

    /**
     * Does no view work; all setup is in doInit.
     */
    public BoostCardPage(Activity activity,int resId,boolean initLazy) {
        super(activity,resId,initLazy);
    }

    @Override
    protected void doInit(){
        init();
        bindClickListeners();
        registerNetWorkStateChangeReceiver();
    }

    /**
     * Each call creates and registers a new receiver and keeps only the latest one in
     * networkReceiver. onDestroy unregisters that one.
     */
    public void registerNetWorkStateChangeReceiver() {
        networkReceiver = new NetworkChangeReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        activityRef.get().registerReceiver(networkReceiver, filter);
    }

    public void init() {
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);
        // Inflated with the application context and no parent, so the card's root is not attached
        // here. prepareContent attaches it below.
        cardRoot = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_boost_card_root, null);

        // The spacer is forced to AppConstants.LIST_HEIGHT and the wrapper to a minimum of
        // CONTENT_HEIGHT. Both shape how far the scroll view can move.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cardRoot.findViewById(R.id.layout_stub).getLayoutParams();
        layoutParams.height = AppConstants.LIST_HEIGHT;
        cardRoot.findViewById(R.id.layout_stub).setLayoutParams(layoutParams);
        cardRoot.findViewById(R.id.layout_cardview_wrapper).setMinimumHeight(AppConstants.CONTENT_HEIGHT);
        scrollView.prepareContent(activityRef.get(), cardRoot);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));
        // Maps stub ids inside cardRoot to the real wave and button views of the page, so the
        // scroll view can pair each stub with its view. The map is an anonymous HashMap subclass
        // filled in an instance initializer.
        scrollView.bindStubAction(new HashMap<Integer,View>(){{
            put(R.id.layout_wave_stub,findViewById(R.id.view_wave));
            put(R.id.tv_memory_desc_stub,findViewById(R.id.tv_memory_desc));
        }});

        scrollView.setVerticalScrollBarEnabled(false);

        waveView = findViewById(WaveView.class, R.id.view_wave);
        // Starts the wave. becomeInVisible and the expanded panel turn it off again.
        waveView.onVisibleChanged(View.VISIBLE);

        // Shows 0% until the first updateData cycle computes a real value.
        findViewById(TextView.class, R.id.tv_memory_percent).setText(formatPercent(0));
        temperatureProgressBar = cardRoot.findViewById(R.id.view_temperature_progressbar);
        // First level 60 matches the 60-degree point above which updateTemperatureView switches
        // the readout to red.
        temperatureProgressBar.setFirstLevel(60);
        temperatureProgressBar.setFirstProgressColor(ResourceUtils.getColor(R.color.color_7AFFFFFF));
        temperatureProgressBar.setSecondProgressColor(ResourceUtils.getColor(R.color.color_7AFFFFFF));

        temperatureBestProgressBar = cardRoot.findViewById(R.id.view_temperature_progressbar_best);
        temperatureBestProgressBar.setSecondProgressColor(ResourceUtils.getColor(R.color.color_7A00C858));

        cpuTempDesc = cardRoot.findViewById(R.id.tv_cpu_temp_des);

        batteryProgressBar = cardRoot.findViewById(R.id.view_battery_progressbar);
        batteryProgressBar.setSecondProgressColor(ResourceUtils.getColor(R.color.color_7AFFFFFF));
        // Seeds both battery bars from BatteryMonitor, because BatteryInfo events that came before
        // init were dropped.
        batteryProgressBar.setProgress(BatteryMonitor.getInstance().availBatteryPercent());

        batteryBestProgressBar = cardRoot.findViewById(R.id.view_battery_progressbar_best);
        batteryBestProgressBar.setSecondProgressColor(ResourceUtils.getColor(R.color.color_7A00C858));
        batteryBestProgressBar.setProgress(BatteryMonitor.getInstance().availBatteryPercent());
        downSpeedText = cardRoot.findViewById(R.id.down_network_speed_txt);
        upSpeedText = cardRoot.findViewById(R.id.up_network_speed_txt);

        networkNameText = cardRoot.findViewById(R.id.tv_network_name);

        // These are one-off fills at init. pageOnResume repeats every one of them except the
        // network speed.
        refreshBatteryCard();
        reserveHook();
        refreshNetworkSpeed();
        refreshBatteryRankCard();
        // Only one UpdateTask is ever created. It runs at once and then every 2000 ms.
        // becomeVisible schedules it again and becomeInVisible removes it.
        if (updateTask == null) {
            updateTask = new UpdateTask();
            TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 2000,
                    updateTask);
        }
        refreshAd();

        FontHelper.setFontTypeForIds(getView(), new int[]{R.id.tv_app_num, R.id.tv_cpu_temp, R.id.tv_memory_percent,
                R.id.tv_memory_desc, R.id.tv_app_des, R.id.tv_ram_des, R.id.tv_cpu_temp_des, R.id.down_network_speed_txt, R.id.up_network_speed_txt, R.id.tv_network_name
                , R.id.tv_instant_battery_title, R.id.tv_boost_power, R.id.tv_boost_drain, R.id.tv_boost_instant_battery_check, R.id.tv_realtime_power, R.id.tv_realtime_drain
                , R.id.tv_battery_usage_rank, R.id.tv_battery_rank_app_name_0, R.id.tv_battery_rank_app_name_1, R.id.tv_battery_rank_app_name_2, R.id.tv_battery_rank_app_percent_0, R.id.tv_battery_rank_app_percent_1, R.id.tv_battery_rank_app_percent_2, R.id.tv_battery_rank_view_more
                , R.id.tv_network_security, R.id.tv_network_security_more, R.id.tv_network_name_title});
    }

    /**
     * All seven ids go to onClick, which dispatches on the view id.
     */
    private void bindClickListeners() {
        bindClicks(new int[]{R.id.layout_cpu_cooler, R.id.layout_battery_save, R.id.layout_network_security, R.id.view_wave, R.id.tv_memory_desc, R.id.layout_draining_battery, R.id.layout_boost_card_battery_usage_rank}, this);
    }

    /**
     * An ad is created only when none exists yet, server config enables the main boost ad, and the
     * page is visible. Otherwise nothing happens.
     */
    private void refreshAd() {
        if (boostAd == null && ServerConfig.getInstance().isMainBoostAdEnable()) {
            if (visible) {
                // The ad view is bound to the page's root view, with ad type 2 and no banner. It
                // reloads after a click.
                boostAd = new NativeAdManager(new BoostCardPage.BoostAdView(getView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
                boostAd.setRefreshWhenClicked(true);
                boostAd.refreshAD();
            }
        }
    }

    @Override
    public void becomeVisible() {
        super.becomeVisible();
        // Real-time stats report to this page while it is visible and stop in becomeInVisible.
        RealTimeStats.getInstance().startRealTimeStats(this);
        if (didInit()) {
            // Reloads the ad when none has been shown yet, or while the panel is expanded.
            if (!adShown || boostPanelExpanded) {
                refreshAd();
                // the ad may be disabled, in which case it was never created
                if (boostAd != null) {
                    boostAd.refreshAD();
                }
            }
            // With the panel expanded the wave stays paused, matching onScroll, which stopped it.
            if (!boostPanelExpanded) {
                waveView.onVisibleChanged(View.VISIBLE);
            }

            refreshBatteryCard();
            updateTemperatureView();
            // Puts the shared updateTask back on its 2-second schedule with no delay, so data
            // refreshes as soon as the page shows.
            TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 2000,
                    updateTask);
        }
    }

    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        // Stops the stats listener and, once initialized, the wave and the periodic updater.
        // Nothing polls while the page is hidden.
        RealTimeStats.getInstance().stopRealTimeStats(this);
        if (didInit()) {
            waveView.onVisibleChanged(View.GONE);
            TaskScheduler.removeScheduledTask(updateTask);
        }
    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();
        if (didInit()){
            // Reloads the cleanable apps off the UI thread, then swaps the contents under the
            // list's lock. startBoostActivity never sees a half-filled list.
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ItemState> arrayList = MemoryCleanManager.getInstance().getCanCleanList(true, true);
                    synchronized (canCleanList) {
                        canCleanList.clear();
                        canCleanList.addAll(arrayList);
                    }
                }
            });

            if (!didInit()) {
                return;
            }
            // While the boost_show_main_anim flag is set, the card jumps to a red 100%.
            // animRunning and percentAnimEnabled are both cleared. showAllAnim below then animates
            // down from 100 to the real percent, for example 100 to 45 over one second. It also
            // clears the flag and fades the button and wave to green.
            if (AppPrefs.getBoolean("boost_show_main_anim", false)) {
                displayPercent.set(100);
                waveView.setProgress(displayPercent.get());
                waveView.setAboveWaveColor(ResourceUtils.getColor(R.color.color_FFE54646));
                waveView.setBelowWaveColor(ResourceUtils.getColor(R.color.color_FF4C323B));
                findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundResource(R.drawable.btn_red_selector_round100dp);
                animRunning.set(false);
                // While this is false, updateBoostView stops writing the percent text and
                // displayPercent, so the forced 100% stays until showAllAnim runs.
                percentAnimEnabled.set(false);
                findViewById(TextView.class, R.id.tv_memory_percent).setText(formatPercent(displayPercent.get()));
            }
            refreshBatteryCard();
            updateTemperatureView();
            reserveHook();
            refreshBatteryRankCard();

            showAllAnim();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskScheduler.removeScheduledTask(updateTask);

        if (networkReceiver != null) {
            activityRef.get().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_cpu_cooler:
                startCoolerActivity();
                break;
            case R.id.layout_network_security:
                openNetworkStatus();
                break;
            case R.id.layout_battery_save:
                // The list is cloned under its lock so the worker in countBatterySaveApps cannot
                // refill it during the copy. The break inside the block leaves the switch.
                synchronized (batteryCleanList) {
                    final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), BatterySaveActivity.class);
                    intent.putExtra("parent_type", "省电页面-首页按钮");
                    intent.putExtra("app_list", (ArrayList<ItemState>) batteryCleanList.clone());

                    TaskScheduler.scheduleTaskOnUiThread(150L, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });
                    break;
                }
            // Tapping the wave and tapping the button both open the boost screen.
            case R.id.view_wave:
            case R.id.tv_memory_desc:
                startBoostActivity();
                break;
            // Opens the real-time drain screen 200 ms later on the UI thread.
            case R.id.layout_draining_battery: {
                final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), BatteryInstantActivity.class);
                intent.putExtra("parent_type", "实时耗电-主页");
                TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intent);
                    }
                });
                break;
            }
            // Opens the full battery ranking 200 ms later, with a source label.
            case R.id.layout_boost_card_battery_usage_rank: {
                final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), BatteryRankActivity.class);
                intent.putExtra("parent_type", "耗电排行-主页");
                TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intent);
                    }
                });
                break;
            }
        }
    }

    /**
     * Without a connection it only shows a toast. Otherwise it passes the label text shown in
     * networkNameText, so the status screen opens with the current network name.
     */
    private void openNetworkStatus() {
        if(!NetworkUtils.isConnected(activityRef.get())){
            ToastUtils.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
        } else {
            final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), NetworkStatusActivity.class);
            intent.putExtra("network_currnet_status", networkNameText.getText());
            intent.putExtra("parent_type", "实时网速-从主页卡片进入");
            intent.putExtra("back_to_main", true);
            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
        }
    }

    /**
     * Runs on the scheduler thread. It stores memory and temperature in atomics and passes view
     * updates to the UI thread. With a kept temperature, the device value is capped by it and then
     * gains 0 to 2 degrees. For example, a device reading of 45 and a kept value of 40 give 40, 41
     * or 42. A kept value of 0 means no cap.
     */
    public void updateData() {
        totalMemory.set(MemoryUtil.total());
        long free = MemoryUtil.available();
        // Used memory is total minus available, so usedMemory can be at most totalMemory.
        usedMemory.set(totalMemory.get() - free);
        keepBoostPromotion.set(AppPrefs.getKeepBoostPromotion());
        final int deviceTemperature = ChargingTimeEstimator.getDeviceTemperature(activityRef.get());
        int keepTemperature = AppPrefs.getKeepTemperature();
        int temperature;
        if(keepTemperature != 0) {
            temperature = Math.min(deviceTemperature,keepTemperature);
            temperature += (int) (Math.random() * 3);
        } else {
            temperature = deviceTemperature;
        }
        this.temperature.set(temperature);

        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBoostView();
                updateTemperatureView();
            }
        });
    }

    /**
     * optimal means the last boost was less than 30 minutes ago. With the pref at 0 this is false.
     */
    public void updateBoostView() {
        boolean optimal = System.currentTimeMillis() - AppPrefs.getLong(
                "last_boost_time", 0) < 1800000L;
        // Skipped while totalMemory is 0, before the first updateData, to avoid dividing by zero.
        // The multiply comes before the divide to keep integer precision: 3,000 used of 4,000
        // total gives 300,000 / 4,000 = 75.
        if (totalMemory.get() != 0) {
            memoryPercent.set((int) (usedMemory.get() * 100 / totalMemory.get()));
            // A kept promotion value caps the percent and then adds 0 or 1. For example, 75 capped
            // at 50 shows 50 or 51.
            if (keepBoostPromotion.get() != 0) {
                memoryPercent.set(Math.min(memoryPercent.get(), keepBoostPromotion.get()));
                memoryPercent.set(memoryPercent.get() + (int) (Math.random() * 2));
            }
            waveView.setProgress(memoryPercent.get());
            // Red needs both conditions: at or above boostThreshold and no boost within 30
            // minutes. Otherwise the card is green.
            if (memoryPercent.get() >= boostThreshold && !optimal) {
                waveView.setAboveWaveColor(ResourceUtils.getColor(R.color.color_FFE54646));
                waveView.setBelowWaveColor(ResourceUtils.getColor(R.color.color_FF4C323B));
                findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundResource(R.drawable.btn_red_selector_round100dp);
            } else {
                waveView.setAboveWaveColor(ResourceUtils.getColor(R.color.color_FF17E269));
                waveView.setBelowWaveColor(ResourceUtils.getColor(R.color.color_3217E269));
                findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundResource(R.drawable.btn_green_selector_round100dp);
            }
            // Animates only while animRunning is false. After the first run it stays true until
            // pageOnResume clears it.
            showAllAnim();
            if (percentAnimEnabled.get()) {
                findViewById(TextView.class, R.id.tv_memory_percent).setText(formatPercent(memoryPercent.get()));
            }
            if (percentAnimEnabled.get()) {
                displayPercent.set(memoryPercent.get());
            }
        }
        // The same label goes to the button and its stub, so the collapsed and expanded forms of
        // the card agree.
        findViewById(TextView.class, R.id.tv_memory_desc).setText(optimal ? ResourceUtils.getString(R.string.optimal) : ResourceUtils.getString(R.string.boost_do_boost));
        findViewById(TextView.class, R.id.tv_memory_desc_stub).setText(optimal ? ResourceUtils.getString(R.string.optimal) : ResourceUtils.getString(R.string.boost_do_boost));
    }

    /**
     * Reads the per-app speeds on a worker thread and sums them on the UI thread. Only init calls
     * this, and NetworkSpeedEvent updates the totals after that.
     */
    private void refreshNetworkSpeed() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AppSpeed> arrayList = NetworkSpeedManager.instance().getShowList();
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both totals are reset before summing, so repeated refreshes do not add
                        // up. Each entry's downloadSpeed adds to downSpeed and its uploadSpeed
                        // adds to upSpeed.
                        downSpeed = upSpeed = 0;
                        for (AppSpeed entry : arrayList) {
                            downSpeed += entry.downloadSpeed;
                            upSpeed += entry.uploadSpeed;
                        }
                        downSpeedText.setText(" " + SpeedFormatter.speedToStringForColor(downSpeed, R.color.color_7A00C858));
                        upSpeedText.setText(" " + SpeedFormatter.speedToStringForColor(upSpeed, R.color.color_7A00C858));
                    }
                });
            }
        });
    }



    /**
     * Both animations run from displayPercent to memoryPercent over one second. The flag check
     * keeps the button transition and color fade to a single run per time pageOnResume raises the
     * flag.
     */
    public void showAllAnim() {
        if (!animRunning.get()) {
            animRunning.set(true);
            percentAnimEnabled.set(true);
            animateMemoryPercent(displayPercent.get(), memoryPercent.get());
            animateWaveProgress(displayPercent.get(), memoryPercent.get());
            if (AppPrefs.getBoolean("boost_show_main_anim", false)) {
                AppPrefs.setBoolean("boost_show_main_anim", false);
                animateButtonBackground();
                animateButtonColor();
            }
        }
    }

    /**
     * Width of the temperature label, captured once it is first measured wider than 24 dp. It is
     * then pinned on every update so the label keeps a fixed width as the value changes. Zero
     * means not yet captured.
     */
    private int cpuTempWidth;
    public void updateTemperatureView() {
        findViewById(TextView.class, R.id.tv_cpu_temp).setText(FileSizeFormatter.formatLocaleInteger(temperature.get()));
        findViewById(TextView.class, R.id.tv_cpu_temp_des).setText(FileSizeFormatter.formatLocaleInteger(temperature.get()) + "℃");
        TextView textView = findViewById(TextView.class, R.id.tv_cpu_temp_des);
        if (cpuTempWidth == 0 && textView.getWidth() > ScreenUtils.dp2Px(24)) {
            textView.measure(textView.getWidth() + View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            cpuTempWidth = textView.getWidth();
        }
        if (cpuTempWidth != 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cpuTempDesc.getLayoutParams();
            layoutParams.width = cpuTempWidth;
            cpuTempDesc.setLayoutParams(layoutParams);
        }
        temperatureProgressBar.setProgress(temperature.get());
        temperatureBestProgressBar.setProgress(temperature.get());
        // If cooling ran more than 30 minutes ago, or never (pref 0), the normal layout shows. It
        // is red above 60 degrees and yellow otherwise: 61 is red and 60 is yellow.
        if (System.currentTimeMillis() - AppPrefs.getLong(
                "last_cooler_time", 0) > 1800000L) {
            cardRoot.findViewById(R.id.layout_boost_temperature_best).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.layout_boost_temperature_normal).setVisibility(View.VISIBLE);

            if (temperature.get() > 60) {
                findViewById(TextView.class, R.id.tv_cpu_temp).setTextColor(ResourceUtils.getColor(R.color.color_FFE54646));
                findViewById(ImageView.class, R.id.img_boost_temp_front_bg).setBackgroundResource(R.drawable.ico_boost_temp_red);
                findViewById(ImageView.class, R.id.iv_boost_temperature_bg).setBackgroundResource(R.drawable.ico_boost_red_dot);
                findViewById(TextView.class, R.id.tv_temperature_des).setTextColor(ResourceUtils.getColor(R.color.color_FFE54646));
            } else {
                findViewById(TextView.class, R.id.tv_cpu_temp).setTextColor(ResourceUtils.getColor(R.color.color_E0FFB446));
                findViewById(ImageView.class, R.id.img_boost_temp_front_bg).setBackgroundResource(R.drawable.ico_boost_temp_yellow);
                findViewById(ImageView.class, R.id.iv_boost_temperature_bg).setBackgroundResource(R.drawable.ico_boost_yellow_dot);
                findViewById(TextView.class, R.id.tv_temperature_des).setTextColor(ResourceUtils.getColor(R.color.color_E0FFB446));
            }
        } else {
            cardRoot.findViewById(R.id.layout_boost_temperature_best).setVisibility(View.VISIBLE);
            cardRoot.findViewById(R.id.layout_boost_temperature_normal).setVisibility(View.GONE);
        }
    }

    /**
     * Has an empty body, so the calls from init and pageOnResume do nothing.
     */
    private void reserveHook() {
    }

    private void refreshBatteryCard() {
        // Uses the same 30-minute window as isOptimalForBatterySave. Only the normal layout needs
        // a count, and it is computed on a worker thread because countBatterySaveApps also refills
        // batteryCleanList.
        if (System.currentTimeMillis() - AppPrefs.getLong("last_battery_save", 0) > 1800000L) {
            cardRoot.findViewById(R.id.layout_boost_battery_best).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.layout_boost_battery_normal).setVisibility(View.VISIBLE);
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    final String num = countBatterySaveApps();
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(TextView.class, R.id.tv_app_num).setText(num);
                        }
                    });
                }
            });
        } else {
            cardRoot.findViewById(R.id.layout_boost_battery_best).setVisibility(View.VISIBLE);
            cardRoot.findViewById(R.id.layout_boost_battery_normal).setVisibility(View.GONE);
        }
    }

    /**
     * There are three cases. With no ignored items and a battery save more than 30 minutes ago,
     * the count is the size of the fresh clean list, which is copied into batteryCleanList. With
     * ignored items present, the count is how many there are, for example 3. Otherwise it is 0.
     * The result is formatted as a locale number.
     */
    private String countBatterySaveApps() {
        int count = 0;
        if (CleanCache.ignoredItems.size() == 0 && System.currentTimeMillis() - AppPrefs.getLong("last_battery_save", 0) > 1800000L) {
            List<ItemState> list = CleanCache.getInstance().getCleanList();
            synchronized (batteryCleanList) {
                batteryCleanList.clear();
                batteryCleanList.addAll(list);
            }
            count = batteryCleanList.size();
        } else if (CleanCache.ignoredItems.size() != 0) {
            count = CleanCache.ignoredItems.size();
        }
        return count > 0 ? FileSizeFormatter.formatLocaleInteger(count) : FileSizeFormatter.formatLocaleInteger(0);
    }

    /**
     * Both branches open the boost result screen with the same extras after 200 ms. Only the
     * branch for the 30-minute window may also clear the boosted-app cache.
     */
    public void startBoostActivity() {
        long boostTime = AppPrefs.getLong("last_boost_time", 0);
        long duration = System.currentTimeMillis() - boostTime;
        if (duration > 1800000L) {
            final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), BoostResultActivity.class);
            intent.putExtra("parent_type", "加速页面-主页");
            // A copy is attached while the list's lock is held, so the worker in pageOnResume cannot
            // refill it meanwhile.
            synchronized (canCleanList) {
                intent.putExtra("intent_data", (ArrayList<ItemState>) canCleanList.clone());
            }
            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
            // boostedAppCache is cleared only after a previous boost, and only when that
            // boost is more than one hour (3,600,000 ms) old. A first boost with the pref at 0
            // keeps the cache.
            if (boostTime != 0 && duration > 60 * 60 * 1000) {
                AppPrefs.boostedAppCache.clear();
            }
        } else {
            final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), BoostResultActivity.class);
            intent.putExtra("parent_type", "加速页面-主页");
            synchronized (canCleanList) {
                intent.putExtra("intent_data", (ArrayList<ItemState>) canCleanList.clone());
            }
            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
        }

    }

    /**
     * Passes the current temperature as org_temperature. As with boost, only a cooling more than
     * 30 minutes old allows cooledAppCache to be cleared.
     */
    public void startCoolerActivity() {
        long coolerTime = AppPrefs.getLong("last_cooler_time", 0);
        long duration = System.currentTimeMillis() - coolerTime;
        if (duration > 1800000L) {
            final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), CoolerActivity.class);
            intent.putExtra("parent_type", "降温页面-主页");
            intent.putExtra("org_temperature", temperature.get());
            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
            // cooledAppCache is cleared only after a previous cooling, and only when that
            // cooling is more than one hour old.
            if (coolerTime != 0 && duration > 60 * 60 * 1000) {
                AppPrefs.cooledAppCache.clear();
            }
        } else {
            final Intent intent = IntentUtils.createActivityStartIntent(activityRef.get(), CoolerActivity.class);
            intent.putExtra("parent_type", "降温页面-主页");
            intent.putExtra("org_temperature", temperature.get());
            TaskScheduler.scheduleTaskOnUiThread(200L, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
        }
    }

    /**
     * Fades only the upper wave color from red to green over 3000 ms. The lower wave keeps the
     * color pageOnResume set.
     */
    private void animateButtonColor() {
        final int red = ResourceUtils.getColor(R.color.color_FFE54646);
        final int green = ResourceUtils.getColor(R.color.color_FF17E269);
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), red, green);
        colorAnim.setDuration(3000);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                waveView.setAboveWaveColor((Integer) animation.getAnimatedValue());
            }
        });
        colorAnim.start();
    }

    /**
     * The FloatEvaluator interpolates between the two boxed ints, and each frame truncates the
     * result to int. Halfway from 100 to 45 gives 72.5, which is set as 72.
     */
    private void animateWaveProgress(int start, int end) {
        ValueAnimator valueAnim = ValueAnimator.ofObject(new FloatEvaluator(), start, end);
        valueAnim.setDuration(1000);
        valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                waveView.setProgress((int) (float) animation.getAnimatedValue());
            }
        });
        valueAnim.start();
    }

    /**
     * Steps the percent text through whole numbers from start to end over 1000 ms, in the same
     * locale format as formatPercent.
     */
    private void animateMemoryPercent(int start, int end) {
        ValueAnimator valueAnim = ValueAnimator.ofInt(start, end);
        valueAnim.setDuration(1000);
        valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(TextView.class, R.id.tv_memory_percent).setText(formatPercent((int) animation.getAnimatedValue()));
            }
        });
        valueAnim.start();
    }

    /**
     * Swaps the button background for the transition drawable and plays it over 3000 ms.
     * setBackground only exists from Jelly Bean, so older versions use setBackgroundDrawable.
     */
    private void animateButtonBackground() {
        TransitionDrawable transition = (TransitionDrawable) ResourceUtils.getDrawable(R.transition.boost_btn_bg_transition);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundDrawable(transition);
        } else {
            findViewById(TextView.class, R.id.tv_memory_desc).setBackground(transition);
        }
        transition.startTransition(3000);
    }

    /**
     * Puts the locale-formatted number into the format_percent string, so both the digits and the
     * percent sign follow the locale.
     */
    private String formatPercent(int percent) {
        return String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(percent));
    }

    /**
     * True while the last battery save is at most 30 minutes old, inclusive. This is the
     * complement of the strict checks in refreshBatteryCard. A pref of 0 gives false.
     */
    public static boolean isOptimalForBatterySave() {
        return System.currentTimeMillis() - AppPrefs.getLong("last_battery_save", 0) <= 1800000L;
    }

    /**
     * Same inclusive 30-minute test for cooling. It is the complement of the strict check in
     * updateTemperatureView and startCoolerActivity.
     */
    public static boolean isOptimalForCpuCooler() {
        return System.currentTimeMillis() - AppPrefs.getLong("last_cooler_time", 0) <= 1800000L;
    }

    /**
     * Event handlers: battery status, network speed data, network connect status change,
     * real-time power stats.
     */

    public void onEventMainThread(BatteryInfo batteryInfo) {
        // Before init the event is dropped. The percent is still read, but no bar exists to take
        // it.
        int batteryPercent = batteryInfo.batteryPercent();
        if (didInit()) {
            batteryProgressBar.setProgress(batteryPercent);
            batteryBestProgressBar.setProgress(batteryPercent);
        }
    }

    /**
     * Replaces the summed totals from refreshNetworkSpeed with the event's own totals, and keeps a
     * copy of its app list.
     */
    public void onEventMainThread(NetworkSpeedEvent event) {
        // Speed updates are applied only while initialized, visible and expanded. Here
        // downloadSpeed goes to downSpeed and uploadSpeed goes to upSpeed.
        if (didInit() && visible && boostPanelExpanded) {
            Logger.logDebug("Speedxx", "OnNetworkSpeedDataUpdated: " + event.uploadSpeed + " " + event.downloadSpeed);
            lastSpeedList = (ArrayList) event.apps.clone();
            downSpeed = event.downloadSpeed;
            upSpeed = event.uploadSpeed;
            downSpeedText.setText(" "+SpeedFormatter.speedToStringForColor(downSpeed,R.color.color_7A00C858));
            upSpeedText.setText(" "+SpeedFormatter.speedToStringForColor(upSpeed,R.color.color_7A00C858));
        }
    }

    public void onEventMainThread(NetworkState networkState) {
        if (didInit()) {
            // Each connect type sets its own label. Types not listed leave the label unchanged.
            switch (networkState.getNetworkConnectType()) {
                case "scaning":
                    networkNameText.setText(ResourceUtils.getString(R.string.scanning));
                    break;
                case "default":
                    // For default, the network type is looked up in NetworkTypeMap. An unknown
                    // type shows as disconnected.
                    if (NetworkTypeMap.typeNames.containsKey(networkState.getNetworkType())) {
                        networkNameText.setText(NetworkTypeMap.typeNames.get(networkState.getNetworkType()));
                    } else {
                        networkNameText.setText(R.string.network_disconnect);
                    }
                    break;
                case "connected":
                    if (!networkState.getInfo().isConnected()) {
                        networkNameText.setText(ResourceUtils.getString(R.string.connect_fail_network));
                    } else if (networkState.getNetworkType() == 1) {
                        networkNameText.setText(networkState.getSsid());
                    } else {
                        networkNameText.setText(NetworkUtils.getNetWorkTypeName(activityRef.get(), networkState.getNetworkType()));
                    }
                    break;
                case "connecting":
                    networkNameText.setText(ResourceUtils.getString(R.string.connect_network));
                    break;
            }
        }
    }

    /**
     * Applied only while initialized, visible and expanded, like the speed event. Other events are
     * ignored, and the labels keep their last values.
     */
    public void onEventMainThread(RealTimeStatsEvent statsEvent) {
        if (didInit() && visible && boostPanelExpanded) {
            // A draining-package marker older than 30 minutes is cleared, and its timestamp reset
            // to 0. The title then falls back to the plain instant-battery text.
            if (System.currentTimeMillis() - AppPrefs.getLong("last_drain_fast_time", 0) >= 1800000L) {
                AppPrefs.setString("draining_fast_package_name", "");
                AppPrefs.setLong("last_drain_fast_time", 0L);
            }
            String powerConsumPackage = AppPrefs.getString("draining_fast_package_name", "");
            // When a draining package is recorded, the title shows the harmful-app tip with the
            // count formatted as 1. Otherwise it shows the default title.
            scrollView.findViewById(TextView.class, R.id.tv_instant_battery_title).setText(StringUtils.isEmpty(powerConsumPackage) ? ResourceUtils.getString(R.string.page_battery_instant) : Html.fromHtml(String.format(ResourceUtils.getString(R.string.battery_harmful_app_tips), FileSizeFormatter.formatLocaleInteger(1))));
            double power = statsEvent.data.totalPower;
            double drain = statsEvent.data.totalDrain;
            scrollView.findViewById(TextView.class, R.id.tv_realtime_power).setText(BatteryFormat.powerFormat(power));
            scrollView.findViewById(TextView.class, R.id.tv_realtime_drain).setText(BatteryFormat.drainFormat(drain));
        }
    }

    /**
     * Fills up to three rank rows from the battery stats app list. Rows past the list size are
     * hidden, and with no data the empty tip replaces the rows and the view-more link. For
     * example, two apps show rows 0 and 1 and hide row 2.
     */
    private void refreshBatteryRankCard() {
        ArrayList<BatteryUsageItem> arrayList = new ArrayList<>();
        // Copied into a new local list, so the sizes and indexes used below stay fixed during this
        // call.
        arrayList.addAll(BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).getStatsData().appList);
        int size = arrayList.size();
        if (size > 0) {
            cardRoot.findViewById(R.id.tv_battery_rank_tips_nodata).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.tv_battery_rank_view_more).setVisibility(View.VISIBLE);
            cardRoot.findViewById(R.id.img_battery_rank_app_0).setVisibility(View.VISIBLE);
            BatteryUsageItem item0 = arrayList.get(0);
            ((ImageView) cardRoot.findViewById(R.id.img_battery_rank_app_icon_0)).setImageDrawable(PackageUtil.getPackageIcon(item0.packageName));
            ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_name_0)).setText(PackageUtil.getNameByPackage(item0.packageName));
            ((CircleProgressBar) cardRoot.findViewById(R.id.view_battery_consume_circle_bar0)).setProgress((int) (item0.percent * 100));
            ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_percent_0)).setText(BatteryFormat.percentFormatPrecise(item0.percent, 0));
            if (size > 1) {
                cardRoot.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.VISIBLE);
                BatteryUsageItem item1 = arrayList.get(1);
                ((ImageView) cardRoot.findViewById(R.id.img_battery_rank_app_icon_1)).setImageDrawable(PackageUtil.getPackageIcon(item1.packageName));
                ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_name_1)).setText(PackageUtil.getNameByPackage(item1.packageName));
                ((CircleProgressBar) cardRoot.findViewById(R.id.view_battery_consume_circle_bar1)).setProgress((int) (item1.percent * 100));
                ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_percent_1)).setText(BatteryFormat.percentFormatPrecise(item1.percent, 0));
                if (size > 2) {
                    cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.VISIBLE);
                    BatteryUsageItem item2 = arrayList.get(2);
                    ((ImageView) cardRoot.findViewById(R.id.img_battery_rank_app_icon_2)).setImageDrawable(PackageUtil.getPackageIcon(item2.packageName));
                    ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_name_2)).setText(PackageUtil.getNameByPackage(item2.packageName));
                    ((CircleProgressBar) cardRoot.findViewById(R.id.view_battery_consume_circle_bar2)).setProgress((int) (item2.percent * 100));
                    ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_percent_2)).setText(BatteryFormat.percentFormatPrecise(item2.percent, 0));
                } else {
                    cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
                }
            } else {
                cardRoot.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.GONE);
                cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
            }
        } else {
            cardRoot.findViewById(R.id.tv_battery_rank_tips_nodata).setVisibility(View.VISIBLE);
            cardRoot.findViewById(R.id.tv_battery_rank_view_more).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.img_battery_rank_app_0).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);

        }
    }

    /**
     * These atomics are shared between the UpdateTask thread, the UI thread and the animations.
     * animRunning and percentAnimEnabled decide when showAllAnim may run and when updateBoostView
     * may write the percent.
     */
    private AtomicBoolean animRunning = new AtomicBoolean(false);
    private AtomicBoolean percentAnimEnabled = new AtomicBoolean(false);
    /**
     * Percent currently on screen. Animations start from it, and it follows memoryPercent only
     * while percentAnimEnabled is set.
     */
    private AtomicInteger displayPercent = new AtomicInteger(0);
    private AtomicLong totalMemory = new AtomicLong(0);
    private AtomicLong usedMemory = new AtomicLong(0);
    /**
     * Cap from AppPrefs.getKeepBoostPromotion. Zero means no cap.
     */
    private AtomicInteger keepBoostPromotion = new AtomicInteger(0);
    private AtomicInteger memoryPercent = new AtomicInteger(0);

    /**
     * A single reusable instance, so TaskScheduler can take the same object off the schedule in
     * becomeInVisible and onDestroy.
     */
    public class UpdateTask implements Runnable {
        @Override
        public void run() {
            updateData();
        }
    }
    private UpdateTask updateTask;

    @Override
    public void onScroll(int scrollY, int scrollType, boolean fromUser) {
        // type 4: scrolled to the end, type 3: back at the start
        if (4 == scrollType && fromUser) {
            // The statistic is logged only on the change from collapsed to expanded, not on each
            // repeated scroll to the end.
            if(!boostPanelExpanded){
                Statistics.logEvent("加速主页上滑");
            }
            boostPanelExpanded = true;
            // Pauses the wave while the expanded panel is shown. Scrolling back to the start
            // resumes it.
            waveView.onVisibleChanged(View.GONE);
        } else if (3 == scrollType && fromUser) {
            boostPanelExpanded = false;
            waveView.onVisibleChanged(View.VISIBLE);
        }
    }
    /**
     * Supplies the boost layout, 8 dp side margins and 24 dp media padding for the native ad. It
     * reports display back through adShown.
     */
    private class BoostAdView extends AdViewConfig {

        public BoostAdView(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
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
         * Sets adShown, so becomeVisible stops retrying the ad unless the panel is expanded.
         */
        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }
    }

    /**
     * Created lazily in refreshAd. It stays null when the ad is disabled or the page was never
     * visible, which is why becomeVisible checks it.
     */
    private NativeAdManager boostAd;
}
