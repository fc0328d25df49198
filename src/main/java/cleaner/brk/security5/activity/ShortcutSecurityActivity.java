/*
 * Runs a one-screen security scan and then shows a safe or danger result. onCreate starts a
 * ScanSequence, spins the scan icon, cycles icons of installed non-system, non-whitelisted apps
 * through a five-cell grid, and counts a percentage upward while the actions run. Each action
 * callback stores its result in resultsByType, keyed by action type. Finished or failed results
 * also go to handleScanResult, which adds packages from virus results to the danger grid. After
 * the last action, showResult slides in the danger or safe panel. The danger panel's link forwards
 * every stored result to a result activity, while the safe panel closes itself after a delay
 * unless an ad was shown.
 */
package cleaner.brk.security5.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.model.pojo.ScanActionResult;
import cleaner.brk.security5.scan.ScanActionTask;
import cleaner.brk.security5.scan.ScanSequence;
import cleaner.brk.security5.manager.PackageInfoManager;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.model.events.HomeKeyEvent;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.view.FeatureFillView;
import cleaner.brk.security5.view.MyGridView;
import cleaner.brk.security5.view.ViewCache;
import cleaner.brk.security5.whitelist.PackageWhitelist;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShortcutSecurityActivity extends BaseActivity {
    LinearLayout layoutScan;
    ImageView scanIcon;
    TextView percentText;

    LinearLayout layoutResultSafe;
    LinearLayout layoutResultDanger;
    private NativeAdManager adManager;
    /**
     * The sequence of scan actions. Its percentage and isLastAction decide how fast the counter
     * runs and when the result appears.
     */
    private ScanSequence actionQueue;
    /**
     * The number of counter steps left in the current run. progressUpdater decrements it before
     * each tick and stops once it drops below zero.
     */
    private int remainingPercent;
    /**
     * Once true it stays true, because the finish and error handlers only call handleScanResult
     * while it is false.
     */
    private boolean dangerFound;
    private Animation rotateAnimation;
    private MyGridView scanGrid;
    private ScanIconsAdapter scanAdapter;
    private MyGridView dangerGrid;
    private DangerAppsAdapter dangerAdapter;
    /**
     * Set by the ad view's onAdShow. While false, the safe panel closes the screen on its own.
     */
    private boolean adShown = false;
    /**
     * Holds the latest result for each action type. The danger link's click handler sends all of
     * these on to the next activity.
     */
    private SparseArray<ScanActionResult> resultsByType = new SparseArray<>();

    /**
     * The value shown in percentText. progressUpdater raises it by one per tick.
     */
    private int progress = 0;
    /**
     * Chosen in startScanQueue as 90 to 98. During the last action the counter stops when it
     * reaches this value.
     */
    private int targetPercent = 0;

    /**
     * Filled by startScanning. iconAdder indexes into it modulo its size, so it must be non-empty
     * before the icon loop starts.
     */
    private List<PackageInfo> packages = new ArrayList<>();
    private List<Drawable> icons = new ArrayList<>();
    private int iconIndex = 0;
    /**
     * Read by iconAdder and collapseIconsTask before they schedule another step. Clearing it lets
     * the icon loop end after its current step.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);

    private List<String> dangerPackages = new ArrayList<>();
    private boolean resultLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_security);

        // initViews runs first because the scan callbacks and showResult use the views and
        // adapters it assigns.
        initViews();
        initAds();
        // hasCachedResult returns false, so a fresh scan is always started here.
        if (hasCachedResult()) {
            showResult(false);
        } else {
            startScanQueue();
        }
        // Registering lets EventBus deliver HomeKeyEvent to onEventMainThread on the main thread.
        // onDestroy undoes this.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the sequence and stops the rotation and icon loop so no new icon rounds are
        // scheduled.
        if (actionQueue != null) {
            actionQueue.cancel();
        }
        stopScanUi();

        EventBus.getDefault().unregister(this);
        adManager = null;
    }

    public void onEventMainThread(HomeKeyEvent event) {
        // A short home press closes the screen; a long press leaves it open.
        if (!event.longPress) {
            finish();
        }
    }

    private void initAds() {
        // The ad config wraps the whole window. Its onAdShow and onAdClicked overrides feed
        // adShown and close the screen.
        adManager = new NativeAdManager(new ShortcutNativeAdView(getWindow().getDecorView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));
        adManager.refreshAD();
    }

    private void initViews() {
        /*
         * scan part
         */
        layoutScan = findViewById(R.id.layout_scan);
        scanIcon = findViewById(R.id.iv_scan);
        percentText = findViewById(R.id.tv_percent);

        /*
         * result part
         */
        layoutResultSafe = findViewById(R.id.layout_result_safe);
        layoutResultDanger = findViewById(R.id.layout_result_danger);

        // The scan grid starts empty, and iconAdder fills it one icon at a time.
        icons.clear();
        scanGrid = findViewById(R.id.gv_scan_apps);
        scanAdapter = new ScanIconsAdapter();
        scanGrid.setAdapter(scanAdapter);

        dangerGrid = findViewById(R.id.grid_danger_apps);
        dangerAdapter = new DangerAppsAdapter();
        dangerGrid.setAdapter(dangerAdapter);
        // The click handler gathers every stored result in key order. If any result has a
        // non-empty list payload, for example a virus result listing two apps, found becomes true
        // and the danger result activity opens; otherwise the ad result activity opens.
        findViewById(R.id.tv_danger_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ScanActionResult> data = new ArrayList<>();
                boolean found = false;
                for (int i = 0; i < resultsByType.size(); i++) {
                    ScanActionResult scanResult = resultsByType.valueAt(i);
                    data.add(scanResult);
                    // Each non-null payload is cast to List here, so the results stored by this
                    // screen are expected to carry lists.
                    if (scanResult.payload != null && ((List) scanResult.payload).size() > 0) {
                        found = true;
                    }
                }
                openResultActivity(found, data);
            }
        });
        FontHelper.setFontTypeForIds(getWindow().getDecorView(), new int[]{R.id.tv_safe_desc, R.id.tv_danger_title, R.id.tv_danger_view, R.id.tv_virus_found, R.id.tv_percent, R.id.tv_virus_scanning});
    }

    private boolean hasCachedResult() {
        return false;
    }

    /**
     * The started activity receives the results, the caller's parent_type extra, the feature code
     * 64 and the back_to_main flag. It launches 500 ms later, and this screen then finishes.
     */
    private void openResultActivity(boolean danger, ArrayList<ScanActionResult> result) {
        Intent intent = IntentUtils.createActivityStartIntent(this, danger ? SecurityScanResultActivity.class : SecurityResultAdActivity.class);
        String from = getIntent().getStringExtra("parent_type");
        intent.putExtra("scan_result", result);
        intent.putExtra("parent_type", from);
        intent.putExtra(FeatureFillView.EXTRA_FEATURE, 64);
        intent.putExtra("back_to_main", shouldBackToMain());
        resultLaunched = true;
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                // If the screen was closed during the 500 ms delay, for example by the home key or
                // an ad click, nothing is launched.
                if (!isFinishing()) {
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void showSafeResult() {
        // The panel is made visible but transparent so it gets laid out, and can report a real
        // height, before animateSafeView runs 500 ms later.
        layoutResultSafe.setVisibility(View.VISIBLE);
        layoutResultSafe.setAlpha(0.0f);
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                layoutResultSafe.setAlpha(1.0f);
                animateSafeView();
                // adShown is checked twice: an ad shown before this point skips the timer, and one
                // shown during the next 3000 ms stops the close.
                if (!adShown)
                    TaskScheduler.scheduleTaskOnUiThread(3000L, new Runnable() {
                        @Override
                        public void run() {
                            if (!adShown) {
                                finish();
                            }
                        }
                    });
            }
        });
    }

    private void showDangerResult() {
        // Uses the same hide, lay out, then reveal pattern as the safe panel, but without the
        // automatic close.
        layoutResultDanger.setVisibility(View.VISIBLE);
        layoutResultDanger.setAlpha(0.0f);
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                layoutResultDanger.setAlpha(1.0f);
                animateDangerView();
            }
        });
    }

    private void showResult(boolean scanned) {
        // The rotation and icon loop stop before the scan layout is hidden. The panel is chosen
        // only by dangerFound.
        stopScanUi();
        layoutScan.setVisibility(View.GONE);
        if (dangerFound) {
            showDangerResult();
        } else {
            showSafeResult();
        }
    }

    private void startRotation() {
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.security_scan_rotate_animation);
        // A linear interpolator keeps the spin at a constant speed instead of easing at each turn.
        rotateAnimation.setInterpolator(new LinearInterpolator());
        scanIcon.startAnimation(rotateAnimation);
    }

    private void stopRotation() {
        scanIcon.clearAnimation();
    }

    private void startScanning() {
        // Keeps only packages that are neither system apps nor on the whitelist. These are the
        // icons the grid cycles through.
        List<PackageInfo> packageInfoList = PackageInfoManager.getInstance().getPackageInfoList(false);
        List<String> whitelist = PackageWhitelist.decodedPackages;
        for (PackageInfo pkg : packageInfoList) {
            if (!PackageUtil.isSystemApp(pkg.packageName)) {
                if (!whitelist.contains(pkg.packageName)) {
                    packages.add(pkg);
                }
            }
        }
        // The flag is set before the first iconAdder run, so that run sees scanning as true and
        // keeps the loop going.
        scanning.set(true);
        // The first icon appears 1000 ms after scanning starts; with no such package none does.
        if (packages.size() > 0) {
            TaskScheduler.schedule(1000, iconAdder);
        }
    }

    private void stopScanning() {
        scanning.set(false);
    }

    private void startScanUi() {
        startRotation();
        startScanning();
    }

    private void animateSafeView() {
        float animateFrom = ScreenUtils.getScreenHeight();
        // Slides the panel from the bottom edge to the vertical centre. For a 1920 px screen and a
        // 600 px panel, desTop = 960 - 300 = 660. A panel not yet measured (height 0) is treated
        // as 300 dp tall.
        float desTop = animateFrom / 2 - (layoutResultSafe.getHeight() == 0 ? ScreenUtils.dp2Px(300) : layoutResultSafe.getHeight()) / 2f;
        ObjectAnimator animator = ObjectAnimator.ofFloat(layoutResultSafe, "y", animateFrom, desTop);
        animator.setDuration(1000);
        animator.start();
    }

    private void animateDangerView() {
        float animateFrom = ScreenUtils.getScreenHeight();
        layoutResultDanger.getLayoutParams();
        // Same centring as the safe panel, using 176 dp when the height is still 0.
        float desTop = animateFrom / 2 - (layoutResultDanger.getHeight() == 0 ? ScreenUtils.dp2Px(176) : layoutResultDanger.getHeight()) / 2f;
        ObjectAnimator animator = ObjectAnimator.ofFloat(layoutResultDanger, "y", animateFrom, desTop);
        animator.setDuration(1000);
        animator.start();
    }

    private void stopScanUi() {
        stopRotation();
        stopScanning();
    }

    /**
     * Supplies the layouts and 8 dp media padding for the ad views. Showing an ad cancels the safe
     * panel's auto-close, and a click on an ad closes the screen.
     */
    private class ShortcutNativeAdView extends AdViewConfig {
        public ShortcutNativeAdView(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
            super(rootView, fbKey, admobKey, admobType, unitTag, isBanner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override
        public int getAdmobViewRes(int admobType, boolean isApp) {
            return isApp ? R.layout.layout_admob_advanced_app_install_ad_for_shortcut
                    : R.layout.layout_admob_advanced_content_ad_for_shortcut;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }

        @Override
        public void onAdClicked(boolean isNativeAdView) {
            super.onAdClicked(isNativeAdView);
            finish();
        }
    }

    private void startScanQueue() {
        // Math.random() lies in [0, 1), so the value lies in [90, 99) and truncates to a whole
        // number from 90 to 98.
        targetPercent = (int) (Math.random() * 9 + 90);
        // Any earlier sequence is cancelled before the new one is built.
        if (actionQueue != null) {
            actionQueue.cancel();
        }
        actionQueue = new ScanSequence(new ScanActionTask.ScanActionListener() {
            @Override
            public void onScanActionStart(final ScanActionResult result) {
                // Results are keyed by action type, so a later result for the same type
                // overwrites the earlier one.
                resultsByType.put(result.actionType.getType(), result);
                // Spreads the counter's remaining steps over this action's minimum duration. For
                // example, a queue percentage of 50 with progress at 20 leaves 30 steps, and a
                // minimum duration of 3000 gives one step every 100. The zero check avoids
                // dividing by zero.
                remainingPercent = actionQueue.getPercentage() - progress;
                if (remainingPercent != 0)
                    updatePercentage(result.minDurationMillis / remainingPercent);
            }

            @Override
            public void onScanActionUpdated(ScanActionResult status) {
                resultsByType.put(status.actionType.getType(), status);
            }

            @Override
            public void onScanActionFinish(final ScanActionResult result) {
                resultsByType.put(result.actionType.getType(), result);
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // handleScanResult returns false only for a virus result with a non-empty
                        // list. That flips dangerFound, and later results are then no longer
                        // examined.
                        if (!dangerFound)
                            dangerFound = !handleScanResult(result);

                        // On the last action, the steps left to 100 are spread over about 1000 ms.
                        // For example, progress 94 gives 6 steps every 166 ms. A value of 0 is
                        // raised to 1 to avoid dividing by zero. progressUpdater may still stop
                        // early at targetPercent.
                        if (actionQueue.isLastAction()) {
                            remainingPercent = 100 - progress;
                            if (remainingPercent == 0) {
                                remainingPercent = 1;
                            }
                            updatePercentage(1000 / remainingPercent);
                            // The 1200 ms delay is slightly longer than the 1000 ms counter run
                            // before the result appears.
                            TaskScheduler.scheduleTaskOnUiThread(1200, new Runnable() {
                                @Override
                                public void run() {
                                    showResult(true);
                                }
                            });
                        }
                        // runNextAction is called even after the last action has been handled.
                        actionQueue.runNextAction();
                    }
                });
            }

            @Override
            public void onError(final ScanActionResult result) {
                resultsByType.put(result.actionType.getType(), result);
                // The error path repeats the finish handling, but on the last action it shows the
                // result at once instead of after 1200 ms.
                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
                    @Override
                    public void run() {
                        if (!dangerFound)
                            dangerFound = !handleScanResult(result);
                        if (actionQueue.isLastAction()) {
                            remainingPercent = 100 - progress;
                            if (remainingPercent == 0) {
                                remainingPercent = 1;
                            }
                            updatePercentage(1000 / remainingPercent);
                            showResult(true);
                        }
                        actionQueue.runNextAction();
                    }
                });
            }
        }, 4);
        actionQueue.init();
        actionQueue.start();
        startScanUi();
    }

    /**
     * Each tick decrements remainingPercent first, then bumps progress on the UI thread. Starting
     * from 3, the ticks see 2, 1 and 0 and add three, and the tick that sees -1 removes the task.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            remainingPercent--;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (remainingPercent < 0) {
                        TaskScheduler.removeScheduledTask(progressUpdater);
                        return;
                    }
                    progress++;
                    boolean isLastTask = actionQueue.isLastAction();
                    // During the last action, the counter halts at targetPercent even if steps
                    // toward 100 remain.
                    if (progress == targetPercent & isLastTask) {
                        progress = targetPercent;
                        TaskScheduler.removeScheduledTask(progressUpdater);
                    }
                    // The number is formatted with the locale's digits before it is placed into
                    // the format_percent string.
                    String percentString = String.format(getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(progress));
                    percentText.setText(percentString);
                }
            });
        }
    };

    /**
     * Replaces any running schedule with fixed-rate ticks every interval ms, starting at once. Any
     * scheduling exception is printed and otherwise ignored.
     */
    public void updatePercentage(long interval) {
        try {
            TaskScheduler.removeScheduledTask(progressUpdater);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, interval, progressUpdater);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean handleScanResult(ScanActionResult result) {
        // Returns false, meaning danger, only for ACTION_VIRUS with a non-empty list. In that case
        // each listed package name is appended and the danger grid refreshes. Any other type is
        // logged and counts as clean.
        switch (result.actionType) {
            case ACTION_VIRUS:
                if (result.payload != null && ((List) result.payload).size() > 0) {
                    for (SecurityProblemInfo pkgInfo : (List<SecurityProblemInfo>) result.payload) {
                        // Names are appended without a duplicate check, so a package listed twice
                        // shows twice.
                        dangerPackages.add(pkgInfo.packageName);
                    }
                    dangerAdapter.notifyDataSetChanged();
                    return false;
                }
                break;
            default:
                Logger.error(new Exception("unhandled Action Result" + result.actionType));
        }
        return true;
    }

    /**
     * Runs only when the grid holds exactly five icons. After a 300 ms delay it slides each
     * laid-out cell up by its height plus 50 px over 300 ms. It then empties the grid and, if
     * scanning is still set, starts a new round 300 ms later.
     */
    Runnable collapseIconsTask = new Runnable() {
        @Override
        public void run() {
            if (icons.size() == 5) {
                Collection<Animator> units = new ArrayList<>();
                AnimatorSet set = new AnimatorSet();
                ObjectAnimator ani;
                for (int i = 0; i < scanAdapter.getCount(); i++) {
                    View v = scanGrid.getChildAt(i);
                    // Cells not yet created by the grid return null and are simply not animated.
                    if (v != null) {
                        ani = ObjectAnimator.ofFloat(v, "y", v.getY(), v.getY() - v.getHeight() - 50);
                        ani.setDuration(300);
                        units.add(ani);
                    }

                }
                set.playTogether(units);
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        icons.clear();
                        scanAdapter.notifyDataSetChanged();
                        if (scanning.get()) {
                            TaskScheduler.schedule(300, iconAdder);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                set.setStartDelay(300);
                set.start();
            }
        }
    };
    /**
     * Adds one package icon per run on the UI thread and repeats every 200 ms until the grid holds
     * five, then hands over to collapseIconsTask.
     */
    Runnable iconAdder = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The index wraps around the package list. With three packages, the first
                    // round shows indices 0, 1, 2, 0, 1, and the next round starts at 2.
                    final PackageInfo packageInfo = packages.get(iconIndex % packages.size());
                    Drawable icon = PackageUtil.getPackageIcon(packageInfo.packageName);
                    icons.add(icon);
                    scanAdapter.notifyDataSetChanged();
                    iconIndex = (iconIndex + 1) % packages.size();
                    if (icons.size() < 5) {
                        if (scanning.get()) {
                            TaskScheduler.schedule(200, iconAdder);
                        }
                    } else if (icons.size() == 5) {
                        TaskScheduler.runOnUiThread(collapseIconsTask);
                    }
                }
            });
        }
    };

    /**
     * Shows the icons list in the scan grid. The cell for the last position pops in by scaling
     * from 0 to full size over 500 ms.
     */
    private class ScanIconsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return icons.size();
        }

        @Override
        public Object getItem(int position) {
            return icons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_shortcut_app_grid_item, null);
            }
            Drawable icon = icons.get(position);
            ImageView image = ViewCache.get(convertView, R.id.iv_image);
            image.setImageDrawable(icon);
            // Only the newest icon gets the pop-in, so earlier cells stay still when the list
            // grows.
            if (position == getCount() - 1) {
                ObjectAnimator x = ObjectAnimator.ofFloat(convertView, "scaleX", 0f, 1f);
                ObjectAnimator y = ObjectAnimator.ofFloat(convertView, "scaleY", 0f, 1f);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(500);
                set.play(x).with(y);
                set.start();
            }
            return convertView;
        }
    }

    /**
     * Shows one icon per flagged package name. Each icon is loaded from the package name every
     * time a cell is bound.
     */
    private class DangerAppsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dangerPackages.size();
        }

        @Override
        public Object getItem(int position) {
            return dangerPackages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_shortcut_app_grid_item, null);
            }
            Drawable icon = PackageUtil.getPackageIcon(dangerPackages.get(position));
            ImageView image = ViewCache.get(convertView, R.id.iv_image);
            image.setImageDrawable(icon);
            return convertView;
        }
    }
}
