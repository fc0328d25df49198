/*
 * Runs a one-screen memory boost: a timed scan, a memory clean, a flying-icon animation with a
 * percentage counter, then a result line with a native ad sliding up. After onCreate, a background
 * scan collects cleanable items, which are handed to MemoryCleanManager while a chain of animation
 * callbacks starts the boost phase. During the boost, boostTask feeds package icons into four
 * reusable slots every second, while a progress timer runs for a duration derived from the package
 * count. Two flags, resultReady and animsDone, gate showResult, so whichever of the timer or the
 * last icon animation ends second shows the result. If no ad appears within three seconds of that,
 * the screen finishes itself.
 */
package cleaner.brk.security5.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.MemoryCleanManager;
import cleaner.brk.security5.manager.PackageInfoManager;
import cleaner.brk.security5.model.events.HomeKeyEvent;
import cleaner.brk.security5.model.pojo.ItemState;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.LocaleManager;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.view.CircleProgressBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShortcutActivity extends BaseActivity implements MemoryCleanManager.MemoryCleanListener {
    RelativeLayout layoutScan, layoutBoost;
    ImageView ivScan;
    CircleProgressBar cpbBoostBar;
    TextView tvBoostPercent;
    Animation rotateAnim;
    private long scanStartTime;
    private NativeAdManager adManager;
    /**
     * Removes duplicate package names among the cleanable items before they are copied into
     * pkgNames.
     */
    HashSet<String> pkgNameSet = new HashSet<>();
    /**
     * Ordered list of package names consumed by boostTask through shownCount; it is padded to 12
     * with installed packages before the boost starts.
     */
    ArrayList<String> pkgNames = new ArrayList<>();
    /**
     * Feeds both the memory clean and calcBoostPercent, so its size decides the tier of the
     * reported percentage.
     */
    ArrayList<ItemState> cleanItems = new ArrayList<>();
    /**
     * Keyed 0 to 3 by initItems, so a key and its loop index are the same number in every loop
     * over it.
     */
    SparseArray<AnimItem> itemViews = new SparseArray<>();
    /**
     * Index of the next entry of pkgNames to assign to an icon slot.
     */
    int shownCount = 0;
    /**
     * Set once every package name has been handed to a slot; the icon animation end listener needs
     * it before it may end the boost.
     */
    AtomicBoolean allShown = new AtomicBoolean(false);
    /**
     * Set by ShortcutAdView.onAdShow; it cancels the automatic finish scheduled in showResult.
     */
    private boolean adShown = false;
    // if false, need wait for boost
    private boolean resultReady = true;
    // if false, need wait for boost anims
    private boolean animsDone = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Turkish language setting selects a separate layout; every other language uses the
        // default one.
        int layoutId = LocaleManager.get().
                getLanguage().equals("tr") ?
                R.layout.activity_shortcut_tr : R.layout.activity_shortcut;
        setContentView(layoutId);

        // init views
        initViews();

        // init ads
        initAds();

        // start scanning
        if (System.currentTimeMillis() - AppPrefs.getLong("last_boost_time", 0L) < 30 * 60 * 1000L) {
            showResult(false);
        } else {
            startScan();
        }

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the repeating icon feed; the other delayed UI tasks check isFinishing instead.
        TaskScheduler.removeScheduledTask(boostTask);
        EventBus.getDefault().unregister(this);
        adManager = null;
    }


    /**
     * A short press of the home key closes the screen; a long press leaves it open.
     */
    public void onEventMainThread(HomeKeyEvent state) {
        if (!state.longPress) finish();
    }

    private void initAds() {
        // The ad config is bound to the decor view so it can find its container views.
        adManager = new NativeAdManager(new ShortcutAdView(
                getWindow().getDecorView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false
        ));
        adManager.refreshAD();
    }

    private void initViews() {
        layoutScan = findViewById(R.id.layout_scan);
        layoutBoost = findViewById(R.id.layout_boost);

        ivScan = findViewById(R.id.iv_scan);
        cpbBoostBar = findViewById(R.id.cpb_boost_circle_bar);
        tvBoostPercent = findViewById(R.id.tv_boost_percent);
        tvBoostPercent.setText(FileSizeFormatter.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.tv_percent_unit).setText("%");

        // adjust view position dynamically
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) findViewById(R.id.linAdView).getLayoutParams();
        // Pushes the ad container one screen height down, off screen, until animateAdUp slides it
        // into view.
        lp.topMargin = ScreenUtils.getScreenHeight();
        findViewById(R.id.linAdView).setLayoutParams(lp);
    }

    private void startScan() {
        Logger.logDebug("ShortcutActivity", "startScan");
        layoutScan.setVisibility(View.VISIBLE);
        layoutBoost.setVisibility(View.INVISIBLE);

        startScanAnim();
        // The scan query runs inside TaskScheduler.run, and its results are applied in a UI-thread
        // task.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final List<ItemState> cleanable =
                        MemoryCleanManager.getInstance().getCanCleanList(true, true);
                // Pads the scan to at least 2000 ms from the moment the rotation started. A query
                // that took 500 ms waits 1500 ms more; one that took 2500 ms waits 0.
                long scanTime = Math.max(0,
                        2000 - (System.currentTimeMillis() - scanStartTime));
                // delay scan finish for at least 2 sec
                TaskScheduler.scheduleTaskOnUiThread(scanTime, new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;

                        // Only the UI thread mutates these collections, so boostTask and
                        // startBoostAnim see them fully populated.
                        cleanItems.addAll(cleanable);
                        for (ItemState item : cleanable) {
                            pkgNameSet.add(item.name);
                        }
                        pkgNames.addAll(pkgNameSet);

                        // delay boost for a moment
                        TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                            @Override
                            public void run() {
                                MemoryCleanManager.getInstance().
                                        doMemoryClean(ShortcutActivity.this,
                                                (ArrayList<ItemState>) cleanItems.clone(),
                                                50);
                            }
                        });

                        // The exit animation runs while the clean is still waiting on its
                        // one-second delay.
                        hideDesc();
                    }
                });
            }
        });
    }

    private void startScanAnim() {
        rotateAnim = AnimationUtils.loadAnimation(this, R.anim.boost_scan_rotate_animation);
        rotateAnim.setInterpolator(new LinearInterpolator());
        this.ivScan.startAnimation(rotateAnim);
        // Anchors the 2000 ms minimum scan time computed in startScan.
        scanStartTime = System.currentTimeMillis();
    }

    private void hideDesc() {
        findViewById(R.id.tv_desc).setVisibility(View.GONE);
        playExitAnim();
    }

    /**
     * Shrinks and fades the scan icon over 800 ms. A separately scheduled task grows the centre
     * layout in over 1000 ms, and the end of that growth starts the whole boost phase.
     */
    private void playExitAnim() {
        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnim);
        animationSet.addAnimation(scaleAnim);
        animationSet.setFillAfter(true);
        animationSet.setDuration(800);

        TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
            @Override
            public void run() {
                AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
                ScaleAnimation scaleAnim = new ScaleAnimation(0f, 1.0f, 0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(alphaAnim);
                animationSet.addAnimation(scaleAnim);
                animationSet.setDuration(1000);
                animationSet.setFillAfter(true);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The order matters: startBoostAnim pads pkgNames before startProgress and
                        // startCountAnim read its size through getBoostDuration.
                        initItems();
                        startBoostAnim();
                        startProgress();
                        startCountAnim();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                layoutBoost.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_anim_center).startAnimation(animationSet);
            }
        });
        this.ivScan.clearAnimation();
        this.ivScan.startAnimation(animationSet);
    }

    private float[] getAnimCenter() {
        RelativeLayout layout = findViewById(R.id.layout_anim_center);
        // Integer sums are halved before conversion to float, so a left of 100 and a right of 301
        // give an x of 200, not 200.5.
        return new float[] {
                (layout.getLeft() + layout.getRight()) / 2,
                (layout.getTop() + layout.getBottom()) / 2
        };
    }

    private float[] computeFlyTarget(View v) {
        // A null view gets the origin as its target.
        if (v == null) return new float[] {0, 0};

        // Returns the top-left position that centres v on the centre layout. For a 60-pixel-wide
        // view and a centre x of 200, the target x is 170.
        float[] center = getAnimCenter();
        return new float[] {
                (center[0] - v.getWidth() / 2),
                (center[1] - v.getHeight() / 2)
        };
    }

    /**
     * True when no icon animation but ended, whose end is being delivered, is still running.
     */
    private boolean noOtherAnimRunning(Animator ended) {
        // Locks on itemViews, which boostTask and the listener read on the same collection.
        synchronized (itemViews) {
            int running = 0;
            for (int i = 0; i < itemViews.size(); i++) {
                // The ended set may still report itself running while its end is delivered, so it
                // is excluded by identity. With four slots where only the ended one was running,
                // the count is 0 and the method returns true.
                if (itemViews.get(i).anim != ended && itemViews.get(i).anim.isRunning()) {
                    running++;
                }
            }

            return running == 0;
        }
    }

    /**
     * Moves the view to the centre target while fading it to 0 and scaling it to 20 percent in 500
     * ms. Every slot shares animEndListener, so each slot's animation end is checked against the
     * others.
     */
    private AnimatorSet flyAnim(View v) {
        float[] animPos = computeFlyTarget(v);

        ObjectAnimator translationX =
                ObjectAnimator.ofFloat(v, "x",
                        new float[] {v.getX(), animPos[0]});
        ObjectAnimator translationY =
                ObjectAnimator.ofFloat(v, "y",
                        new float[] {v.getY(), animPos[1]});
        ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha", 1, 0);
        ObjectAnimator scaleX =
                ObjectAnimator.ofFloat(v, "scaleX", new float[]{1, 0.2f});
        ObjectAnimator scaleY =
                ObjectAnimator.ofFloat(v, "scaleY", new float[]{1, 0.2f});

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.play(translationX).with(translationY).with(alpha)
                .with(scaleX).with(scaleY);
        animatorSet.setDuration(500);
        animatorSet.addListener(animEndListener);
        return animatorSet;
    }

    private Animator.AnimatorListener animEndListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The result may show only after the last name has been assigned and no other slot is
            // still flying. An earlier end with allShown still false does nothing.
            if (allShown.get() && noOtherAnimRunning(animation)) {
                Logger.logDebug("shortcut", "all played ....");
                animsDone = true;
                showResult(true);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * One reusable icon slot. pending marks a slot that has received a new package icon but has
     * not yet started its fly animation.
     */
    class AnimItem {
        ImageView icon;
        AnimatorSet anim;
        boolean pending;
    }

    /**
     * Only ids 0 to 3 map to views, and those are the only ids initItems passes.
     */
    private AnimItem createItem(int id) {
        AnimItem item = new AnimItem();
        switch (id) {
            case 0:
                item.icon = findViewById(R.id.iv_object_0);
                break;
            case 1:
                item.icon = findViewById(R.id.iv_object_1);
                break;
            case 2:
                item.icon = findViewById(R.id.iv_object_2);
                break;
            case 3:
                item.icon = findViewById(R.id.iv_object_3);
                break;
        }
        item.anim = flyAnim(item.icon);
        item.pending = false;
        return item;
    }

    private void initItems() {
        for (int i = 0; i < 4; i++) {
            itemViews.put(i, createItem(i));
        }
    }

    /**
     * Each tick fills up to four slots with the next package icons and then staggers their
     * flights. With 12 names, three ticks take four each, and the third sets allShown. With 10
     * names, the third tick fills only slots 0 and 1.
     */
    private Runnable boostTask = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    synchronized (pkgNames) {
                        for (int i = 0; i < itemViews.size() &&
                                shownCount < pkgNames.size(); i++) {
                            String pkgName = pkgNames.get(shownCount);
                            AnimItem item = itemViews.get(i);
                            item.icon.setImageDrawable(PackageUtil.getPackageIcon(pkgName));
                            item.pending = true;
                            shownCount++;
                        }
                    }

                    // The cleanable names were de-duplicated and the padding skips names already
                    // present, so shownCount reaches the size exactly when the last name is
                    // assigned.
                    if (shownCount >= pkgNames.size()) {
                        allShown.set(true);
                    }

                    startItemAnims();
                }
            });
        }
    };

    /**
     * Guarantees at least 12 icons (three full ticks) when enough installed packages exist, then
     * clears both gate flags so showResult waits for the timer and the icons.
     */
    private void startBoostAnim() {
        Logger.logDebug("ShortcutActivity", "startBoostAnim");
        if (pkgNames.size() < 12) {
            for (PackageInfo packageInfo :
                    PackageInfoManager.getInstance().getPackageInfoList(false)) {
                if (!pkgNames.contains(packageInfo.packageName)) {
                    pkgNames.add(packageInfo.packageName);
                    if (pkgNames.size() >= 12) {
                        break;
                    }
                }
            }
        }

        layoutScan.setVisibility(View.INVISIBLE);
        layoutBoost.setVisibility(View.VISIBLE);

        resultReady = false;
        animsDone = false;

        // Starts at once and repeats every 1000 ms until showResult or onDestroy removes it.
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 1000, boostTask);
    }

    private void startItemAnims() {
        for (int i = 0; i < itemViews.size(); i++) {
            final AnimItem item = itemViews.get(i);
            // Launches slot i after i*200 ms (0, 200, 400, 600). Slots not refilled this tick stay
            // idle because pending is false.
            TaskScheduler.scheduleTaskOnUiThread(i * 200, new Runnable() {
                @Override
                public void run() {
                    // Clearing pending after start keeps a slot from being launched twice for one
                    // icon.
                    if (!isFinishing() && item.pending) {
                        item.icon.setVisibility(View.VISIBLE);
                        item.anim.start();
                        item.pending = false;
                    }
                }
            });
        }
    }

    private long getBoostDuration() {
        // Integer division makes every four names add one second: 12 or 14 names give 3500 ms, and
        // 16 give 4500 ms.
        long duration = ((pkgNames.size() / 4) * 1000) + 500;
        Logger.logDebug("shortcut", "duration: " + duration);
        return duration;
    }

    /**
     * The ring, the counter and the resultReady timer all use getBoostDuration, so they finish
     * together.
     */
    private void startProgress() {
        cpbBoostBar.setProgressAnim(100);
        cpbBoostBar.setAnimationDuration(getBoostDuration());
        cpbBoostBar.startCustomAnimation();

        TaskScheduler.scheduleTaskOnUiThread(getBoostDuration(), new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                // Whichever arrives second, this timer or the last icon animation end, passes the
                // gate in showResult.
                resultReady = true;
                showResult(true);
            }
        });
    }

    private void startCountAnim() {
        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(getBoostDuration());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int cursor = (Integer) animation.getAnimatedValue();
                tvBoostPercent.setText(FileSizeFormatter.formatLocaleInteger(cursor));
            }
        });
        animator.start();
    }

    /**
     * boosted=false comes only from the recent-boost path in onCreate, which must not refresh
     * last_boost_time.
     */
    private void showResult(boolean boosted) {
        Logger.logDebug("ShortcutActivity", "showResult");

        // the result shows only once both the progress and the icon animations are done
        if (animsDone && resultReady) {
            if(boosted){
                AppPrefs.setLong("last_boost_time", System.currentTimeMillis());
            }
            // Stops the icon feed in case the timer finished before every name was shown.
            TaskScheduler.removeScheduledTask(boostTask);

            findViewById(R.id.linAdView).setVisibility(View.VISIBLE);
            layoutBoost.setVisibility(View.INVISIBLE);

            int boostPercent = calcBoostPercent();
            if (boostPercent > 0) {
                // The formatted string is rendered as HTML with the percentage and a percent sign
                // inserted.
                findViewById(TextView.class, R.id.tvAppOptimization).setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.boost_memory), boostPercent + "%")));
            } else {
                findViewById(TextView.class, R.id.tvAppOptimization).setText(R.string.best_performance);
            }

            animateAdUp();

            // no ad shown within 3 seconds? we finish it
            if (!adShown) {
                // Finishes three seconds later unless an ad has appeared by then.
                TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {
                    @Override
                    public void run() {
                        if (!adShown) {
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * The value is random within a tier picked by the number of cleanable items: 0 gives 0, 1 to 3
     * give 2 to 6, 4 to 8 give 7 to 11, and 9 or more give 12 to 16. It differs between calls.
     */
    private int calcBoostPercent() {
        int cleanItemCount = cleanItems.size();
        Random random = new Random();

        if (cleanItemCount == 0) {
            return 0;
        } else  if (cleanItemCount < 4) {
            return random.nextInt(5) + 2;
        } else if (cleanItemCount < 9) {
            return random.nextInt(5) + 7;
        } else {
            return random.nextInt(5) + 12;
        }
    }
    private void animateAdUp() {
        final int screenHeight = ScreenUtils.getScreenHeight();
        // Slides the off-screen ad up by half of the screen height plus 300 dp. With a 1920-pixel
        // screen and dp2Px(300) at 900, it moves 1410 pixels, so its top rests at 510.
        ObjectAnimator animY = ObjectAnimator.ofFloat(findViewById(R.id.linAdView),
                        "translationY",
                        new float[] {0, -(screenHeight + ScreenUtils.dp2Px(300))/ 2});
        animY.setDuration(1000);
        animY.start();
    }

    /**
     * The clean is started with this activity as listener, but on-screen progress is driven by
     * timers, so the clean callbacks do nothing.
     */
    @Override
    public void onCleanStart() {

    }

    @Override
    public void onClean(String name, long size) {

    }

    @Override
    public void onCleanFinish() {

    }

    /**
     * Supplies the shortcut-specific ad layouts and padding, and ties ad events to this screen's
     * lifetime.
     */
    private class ShortcutAdView extends AdViewConfig {

        public ShortcutAdView(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
            super(rootView, fbKey, admobKey, admobType, unitTag, isBanner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override
        public int getAdmobViewRes(int admobType, boolean isAppLayout) {
            return isAppLayout ? R.layout.layout_admob_advanced_app_install_ad_for_shortcut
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
            // Marks the ad as shown, which cancels the three-second automatic finish.
            adShown = true;
        }

        @Override
        public void onAdClicked(boolean viewClick) {
            super.onAdClicked(viewClick);
            // The screen closes after the superclass has handled the click.
            finish();
        }
    }
}
