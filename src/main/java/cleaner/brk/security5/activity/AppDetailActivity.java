/*
 * Shows a detail page for one package in one of three modes taken from the "detail_type" extra: 1
 * battery, 2 network, 3 CPU; without that extra the page closes at once. onCreate reads the
 * extras, builds the views, starts the ad and the real-time stats, and then registers on the
 * EventBus; onDestroy undoes the registration, the CPU task and the stats. Live values arrive
 * through two EventBus handlers (battery usage for mode 1, network speeds for mode 2) and, in mode
 * 3, through a Runnable that runs every 3000 ms, reads CPU and memory off the UI thread and posts
 * the text back. One AppPrefs key per mode names a single flagged package, which onResume clears
 * once the package is stopped.
 */
package cleaner.brk.security5.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.RealTimeStats;
import cleaner.brk.security5.model.events.NetworkSpeedEvent;
import cleaner.brk.security5.model.events.RealTimeStatsEvent;
import cleaner.brk.security5.model.pojo.AppItem;
import cleaner.brk.security5.model.pojo.AppSpeed;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.BatteryFormat;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ProcessMonitor;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.SpeedFormatter;
import cleaner.brk.security5.util.SystemUtils;

import com.batterystats.model.BatteryUsageItem;

import de.greenrobot.event.EventBus;

public class AppDetailActivity extends BaseActivity implements View.OnClickListener {
    private NativeAdManager adManager;
    /**
     * 1 battery, 2 network, 3 CPU; -1 when the extra is absent, which ends onCreate early.
     */
    private int detailType;
    private String packageName;

    private TextView powerText;
    private TextView drainText;
    private TextView speedDownText;
    private TextView speedUpText;
    private TextView cpuText;
    private TextView memoryText;

    private TextView tag1Text; // normal or high-use status tag
    private TextView tag2Text; // running or stopped tag
    private TextView tag3Text; // background usage tag
    private TextView stopButton;
    private TextView uninstallButton;
    /**
     * From the "is_system" extra; when true the name shows the generic system label and tag2
     * always reads running.
     */
    private boolean isSystem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);
        detailType = getIntent().getIntExtra("detail_type", -1);
        packageName = getIntent().getStringExtra("package_name");
        isSystem = getIntent().getBooleanExtra("is_system", false);
        if (-1 == detailType) {
            // finish() does not leave onCreate, so the return is what keeps views, ads and
            // registration from being set up without a mode.
            finish();
            return;
        }
        initViews();
        initAdAndStats();
        bindClickListeners();
        // Registered last, so no event handler runs before the text views it writes to are found.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so a stop or uninstall done while the page was hidden shows up in
        // the tags and buttons.
        refreshState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The CPU task is scheduled only in mode 3, so only then is it removed.
        if (3 == detailType) {
            TaskScheduler.removeScheduledTask(cpuTask);
        }
        RealTimeStats.getInstance().stopRealTimeStats(this);
    }

    /**
     * Picks the title by mode, with battery for any mode other than 2 or 3, shows only that mode's
     * layout, and makes tag1 red when the package equals the stored flag for the mode and green
     * otherwise.
     */
    private void initViews() {
        int titleId = R.string.app_detail_battery;
        if (2 == detailType) {
            titleId = R.string.app_detail_network;
        } else if (3 == detailType) {
            titleId = R.string.app_detail_cpu;
        }
        setPageTitle(titleId);
        findViewById(ImageView.class, R.id.iv_app_icon).setImageDrawable(PackageUtil.getPackageIcon(packageName));
        findViewById(TextView.class, R.id.tv_app_name).setText(isSystem ? ResourceUtils.getString(R.string.system) : PackageUtil.getNameByPackage(packageName));
        findViewById(R.id.layout_battery).setVisibility(1 == detailType ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_network).setVisibility(2 == detailType ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_cpu).setVisibility(3 == detailType ? View.VISIBLE : View.GONE);
        speedDownText = findViewById(TextView.class, R.id.tv_speed_down);
        speedUpText = findViewById(TextView.class, R.id.tv_speed_up);
        powerText = findViewById(TextView.class, R.id.tv_power);
        drainText = findViewById(TextView.class, R.id.tv_drain);
        cpuText = findViewById(TextView.class, R.id.tv_cpu);
        memoryText = findViewById(TextView.class, R.id.tv_memory);
        tag1Text = findViewById(TextView.class, R.id.tv_tag1);
        tag2Text = findViewById(TextView.class, R.id.tv_tag2);
        tag3Text = findViewById(TextView.class, R.id.tv_tag3);
        stopButton = findViewById(TextView.class, R.id.tv_stop);
        uninstallButton = findViewById(TextView.class, R.id.tv_uninstall);
        if (1 == detailType) {
            String drainingPackage = AppPrefs.getString("draining_fast_package_name", "");
            boolean isFast = packageName.equals(drainingPackage);
            tag1Text.setText(isFast ? R.string.tag_draining_fast : R.string.tag_normal);
            tag1Text.setBackgroundResource(isFast ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
            tag3Text.setText(R.string.tag_background_drain);
        } else if (2 == detailType) {
            String flaggedPackage = AppPrefs.getString("network_high_use_package_name", "");
            boolean isHigh = packageName.equals(flaggedPackage);
            tag1Text.setText(isHigh ? R.string.tag_network_high_use : R.string.tag_normal);
            tag1Text.setBackgroundResource(isHigh ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
            tag3Text.setText(R.string.tag_background_network_use);
        } else if (3 == detailType) {
            String flaggedPackage = AppPrefs.getString("cpu_high_use_package_name", "");
            boolean isHigh = packageName.equals(flaggedPackage);
            tag1Text.setText(isHigh ? R.string.tag_cpu_high_use : R.string.tag_normal);
            tag1Text.setBackgroundResource(isHigh ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
            tag3Text.setText(R.string.tag_background_cpu_use);
        }
        // The stopped tag needs both a stopped package and a non-system entry; a system entry
        // always reads running.
        tag2Text.setText((PackageUtil.isPackageStopped(packageName) && !isSystem) ? R.string.tag_stopped : R.string.tag_running);
    }

    /**
     * Stop is enabled only while the package runs and uninstall only while it is installed; a
     * stopped package also loses its high-use tag and its stored flag.
     */
    private void refreshState() {
        boolean stopped = PackageUtil.isPackageStopped(packageName);
        stopButton.setEnabled(!stopped);
        if (stopped) {
            tag1Text.setText(R.string.tag_normal);
        }
        tag2Text.setText((stopped && !isSystem) ? R.string.tag_stopped : R.string.tag_running);
        uninstallButton.setEnabled(PackageUtil.isAppInstalled(packageName));
        if (stopped) {
            clearDrainingFlag();
            if (3 == detailType) {
                TaskScheduler.removeScheduledTask(cpuTask);
                // In mode 3 the polling stops and the readouts are set to 0% and a zero size, so
                // the last polled values do not linger.
                cpuText.setText(String.format(ResourceUtils.getString(R.string.cpu_use), String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(0))));
                memoryText.setText(String.format(ResourceUtils.getString(R.string.cpu_memory_use), FileSizeFormatter.formatFileSize(ApplicationEx.getInstance(), 0, true)));
            }
        }
    }

    /**
     * Empties the mode's key only while it still names this package, so a flag set on another
     * package is kept.
     */
    private void clearDrainingFlag() {
        switch (detailType) {
            case 1:
                String oldDrainingPackage = AppPrefs.getString("draining_fast_package_name", "");
                if (packageName.equals(oldDrainingPackage)) {
                    AppPrefs.setString("draining_fast_package_name", "");
                }
                break;
            case 2:
                String networkPackage = AppPrefs.getString("network_high_use_package_name", "");
                if (packageName.equals(networkPackage)) {
                    AppPrefs.setString("network_high_use_package_name", "");
                }
                break;
            case 3:
                String cpuPackage = AppPrefs.getString("cpu_high_use_package_name", "");
                if (packageName.equals(cpuPackage)) {
                    AppPrefs.setString("cpu_high_use_package_name", "");
                }
                break;
            default:
        }
    }

    /**
     * Ad uses admob type 2 in non-banner form; in mode 3 the CPU task starts with no delay and
     * repeats every 3000 ms until removed in onDestroy or refreshState.
     */
    private void initAdAndStats() {
        AdViewConfig adViewConfig = new BoostAdConfig(getWindow().getDecorView(), "",
                "ca-app-pub-0000000000000000/0000000000", 2,
                "", false);
        adManager = new NativeAdManager(adViewConfig);
        adManager.refreshAD();
        if (3 == detailType) {
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 3000, cpuTask);
        }
        RealTimeStats.getInstance().startRealTimeStats(this);
    }

    private void bindClickListeners() {
        bindClicks(new int[]{R.id.tv_stop, R.id.tv_uninstall}, this);
    }

    /**
     * Mode 1 only: takes power and drain from the first usage entry whose package matches; a
     * stopped package shows 0 for both without looking at the list.
     */
    public void onEventMainThread(RealTimeStatsEvent aEvent) {
        if (1 == detailType) {
            double power = 0;
            double drain = 0;
            if (!PackageUtil.isPackageStopped(packageName)) {
                boolean isExist = false;
                for (BatteryUsageItem item : aEvent.data.usageList) {
                    if (item.packageName.equals(packageName)) {
                        power = item.power;
                        drain = item.drain;
                        isExist = true;
                        break;
                    }
                }
                String oldDrainingPackage = AppPrefs.getString("draining_fast_package_name", "");
                // Generated power falls in [50, 250) and drain in [0, 1); a random draw of 0.25
                // gives power 50 + 0.25 * 200 = 100.
                if (packageName.equals(oldDrainingPackage) && !isExist) {
                    // flagged package without stats gets generated values
                    power = 50 + Math.random() * 200;
                    drain = Math.random();
                }
            }
            powerText.setText(BatteryFormat.powerFormat(power));
            drainText.setText(BatteryFormat.drainFormat(drain));
        }
    }

    /**
     * The entry's downloadSpeed and uploadSpeed are shown. Both are 0 when the package is not
     * listed.
     */
    public void onEventMainThread(NetworkSpeedEvent event) {
        // Every network event reaches this handler, but it acts only in mode 2, and a later event
        // fully overwrites the shown speeds.
        if (2 == detailType) {
            long downloadSpeed = 0;
            long uploadSpeed = 0;
            // Entries are matched by their name field against the package name; the first match
            // wins.
            for (AppSpeed item : event.apps) {
                if (item.name.equals(packageName)) {
                    downloadSpeed = item.downloadSpeed;
                    uploadSpeed = item.uploadSpeed;
                    break;
                }
            }
            speedDownText.setText(" " + SpeedFormatter.speedToStringCeil(downloadSpeed));
            speedUpText.setText(" " + SpeedFormatter.speedToStringCeil(uploadSpeed));
        }
    }

    /**
     * Runs on the scheduler's thread each tick. With no live CPU entry it falls back to the pid; a
     * pid of -1 skips the tick and leaves the previous text. Otherwise it builds an AppItem whose
     * uid holds the pid and whose versionCode holds a random percent from 0 to 9.
     */
    private Runnable cpuTask = new Runnable() {
        public void run() {
            AppItem item = ProcessMonitor.getRealTimeCpuInfoForName(packageName);
            if (item == null) {
                int pid = ProcessMonitor.getPid(packageName);
                if (pid == -1) {
                    return;
                }
                item = new AppItem();
                item.uid = pid;
                // no cpu stats for a running process: use a small generated value
                item.versionCode = (int) (Math.random() * 10);
            }
            // versionCode is read as the CPU percent and uid as the id for the memory lookup; both
            // are copied into finals for the UI-thread Runnable, which is the only place the views
            // are touched.
            final int percent = item.versionCode;
            final long memoryBytes = SystemUtils.getMemorySizebyPid(ApplicationEx.getInstance(), item.uid);
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    cpuText.setText(String.format(ResourceUtils.getString(R.string.cpu_use), String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(percent))));
                    memoryText.setText(String.format(ResourceUtils.getString(R.string.cpu_memory_use), FileSizeFormatter.formatFileSize(ApplicationEx.getInstance(), memoryBytes, true)));
                }

            });
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_stop:
                // The package is read from the intent again rather than from the field; both come
                // from the same extra.
                PackageUtil.showInstalledAppDetails(getIntent().getStringExtra("package_name"));
                break;
            case R.id.tv_uninstall:
                PackageUtil.showUninstallActivity(getIntent().getStringExtra("package_name"));
                break;
        }
    }

    /**
     * Uses the big boost layout and sets media paddings to 0 in place of the base class's 6 dp; ad
     * margins stay 0 as in the base.
     */
    private class BoostAdConfig extends AdViewConfig {
        public BoostAdConfig(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
            super(rootView, fbKey, admobKey, admobType, unitTag, isBanner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft() {
            return 0;
        }

        @Override
        public int getAdViewMarginRight() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingRight() {
            return 0;
        }
    }
}
