/*
 * Runs a memory boost and then plays its result screen. onCreate either replays the result at once
 * when the last boost was recent, or calls initData, which reads memory figures and the list of
 * processes to clean in a TaskScheduler.run task, filters them against AppPrefs.boostedAppCache
 * and starts MemoryCleanManager back on the UI thread. Each onClean callback shrinks cleanItems
 * and the remaining-bytes counter, and the callback that empties the list calls showResult. That
 * starts a chain of animations: flip, icon shrink, scroll reveal, then a sliding panel with either
 * the ad or the feature cards. The flags cleanStarted and backEnabled gate exitPage, so the back
 * key does nothing while cleaning runs or while the result animations play.
 */
package cleaner.brk.security5.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.home.card.BoostCardPage;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.manager.HotDotHelper;
import cleaner.brk.security5.manager.MemoryCleanManager;
import cleaner.brk.security5.model.events.FeatureFinishedEvent;
import cleaner.brk.security5.model.pojo.ItemState;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.MemoryUtil;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.view.FeatureFillView;
import cleaner.brk.security5.view.Flip3DAnimation;
import cleaner.brk.security5.view.wave.WaveView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BoostResultActivity extends BaseActivity implements MemoryCleanManager.MemoryCleanListener {

    public static long defaultDelayMs = 1000L;

    private View adView;
    private TextView titleText;
    private TextView descriptionText;
    private NativeAdManager adManager;

    /**
     * Set in the initData task before the UI runnables that read it are posted; stays 0 on the
     * recent-boost path.
     */
    private long usedBytes;
    /**
     * Zero when MemoryUtil.total() reports nothing; every division by it is guarded for that case.
     */
    private long totalBytes;
    /**
     * Sum of memorySize over the items to clean, set by sumPromotable. It stays 0 when nothing was
     * left to clean, which selects the best-performance texts.
     */
    private long promotableBytes;
    /**
     * Starts equal to promotableBytes and is reduced by each cleaned size in onClean, driving the
     * counter and the wave.
     */
    private long remainingBytes;
    /**
     * Used-memory share from 0 to 100; stays 0 when the total is unknown.
     */
    private int progressPercent;

    /**
     * True from the start of a clean until showResult runs; while it is true exitPage ignores the
     * back key.
     */
    private boolean cleanStarted;
    /**
     * Items still waiting for an onClean callback; the clean is over when this list is empty.
     */
    private ArrayList<ItemState> cleanItems = new ArrayList<>();
    private ValueAnimator rotationAnimator;
    /**
     * Cleared by showResult and set again only when the sliding panel in showFeatureOrAd finishes,
     * so back is blocked for the whole result animation.
     */
    private boolean backEnabled = true;
    /**
     * Set by ResultAdListener.onAdShow and read by scheduleAdReveal to choose the big ad over the
     * feature cards.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);

    /**
     * Built by shrinkIcons, which must run before the set is started.
     */
    private AnimatorSet iconAnimatorSet;
    /**
     * Number of feature cards from prepareContent. With 0 the ad panel is always shown and an ad
     * click leaves the page.
     */
    private int featureCount;
    /**
     * Feature type the user picked, matched against FeatureFinishedEvent in onEventMainThread.
     */
    private int selectedFeature;
    /**
     * Set on an ad click when feature cards exist, so onResume swaps the ad for the cards once the
     * user comes back.
     */
    private boolean pendingFeatureShow = false;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_result);
        // Must run before either branch, because showResult writes to titleText and
        // descriptionText, which init looks up.
        init();
        // Boosted within the last 30 minutes: show the result without cleaning again
        if (System.currentTimeMillis() - AppPrefs.getLong("last_boost_time", 0) < 1800000) {
            // Posting showResult after 100 ms instead of calling it inside onCreate lets
            // layout_top_view be measured first; showResult reads its width and height for the
            // flip pivot, which would be 0 before layout.
            TaskScheduler.scheduleTaskOnUiThread(100, new Runnable() {
                @Override
                public void run() {
                    // The non-animated result neither refreshes last_boost_time nor stores a new
                    // promotion, and it resets the wave to 0.
                    showResult(false);
                }
            });
        } else {
            initData();
        }
        HotDotHelper.resetHotDotInfo(2);
        // Timed event that exitPage ends when the screen is left by back.
        Statistics.logEvent("结果页停留时间", true);
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once after an ad click sent the user elsewhere: the ad panel slides away and the
        // feature cards slide in, and the flag is cleared so later resumes do nothing.
        if (pendingFeatureShow) {
            slideAdOut(true);
            pendingFeatureShow = false;
        }
    }

    public void initData() {
        // The arc keeps spinning while figures load and processes are cleaned. It is cancelled
        // when the list turns out empty, when onClean empties it, or in onDestroy.
        startRotation();
        findViewById(WaveView.class, R.id.view_wave_result).onVisibleChanged(View.VISIBLE);

        // Memory queries and list building happen inside this task; every view change is posted
        // back through runOnUiThread.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                totalBytes = MemoryUtil.total();
                long available = MemoryUtil.available();
                usedBytes = totalBytes - available;
                // Example: total 4 GB and available 1 GB give used 3 GB and 75 percent. A zero
                // total skips the division and leaves the percentage at 0.
                if (totalBytes != 0) {
                    progressPercent = (int) (usedBytes * 100 / totalBytes);
                }

                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(WaveView.class, R.id.view_wave_result).setProgress(progressPercent);
                        // Below the boost threshold the wave gets the first color pair of
                        // setWidgetColor, otherwise the second.
                        setWidgetColor(progressPercent < BoostCardPage.boostThreshold);
                    }
                });

                // The caller may hand over the list to clean; when it is absent or empty the
                // manager builds one.
                final List<ItemState> canCleanList = (List<ItemState>) getIntent().getSerializableExtra("intent_data");
                List<ItemState> items;
                if (null == canCleanList || canCleanList.size() == 0) {
                    items = MemoryCleanManager.getInstance().getCanCleanList(true, true);
                } else {
                    items = canCleanList;
                }
                // Walks backwards so removing an entry does not skip the next one. An item is
                // dropped when the cache holds the same name with an equal pid. The removal
                // changes the list that was obtained, whichever source it came from.
                for (int i = items.size() - 1; i >= 0; i--) { // 进过缓存去除不必要的数据
                    ItemState itemState = items.get(i);
                    final boolean contains = AppPrefs.boostedAppCache.containsKey(itemState.name);
                    if (contains && AppPrefs.boostedAppCache.get(itemState.name).pid == itemState.pid) {
                        items.remove(itemState);
                    }
                }

                final List<ItemState> finalItems = items;
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been closed while the task ran; touching its views
                        // then would be pointless.
                        if (isFinishing()) {
                            return;
                        }
                        // Everything was filtered out, so the spinner stops and the animated
                        // result runs with promotableBytes still 0, which selects the
                        // best-performance texts.
                        if (finalItems.size() == 0) {
                            if (rotationAnimator != null) {
                                rotationAnimator.cancel();
                            }
                            findViewById(WaveView.class, R.id.view_wave_result).setProgress(0);
                            showResult(true);
                        } else {
                            cleanItems.addAll(finalItems);
                            // Must follow addAll, since it sums over cleanItems and resets
                            // remainingBytes to the new total.
                            sumPromotable();
                            if (!cleanStarted) {
                                cleanStarted = true;
                                // The counter now shows the total to free as a number and a unit,
                                // replacing the 0 % set in init.
                                String[] arrays = FileSizeFormatter.formatSizeByteToArray(
                                        ApplicationEx.getInstance(), promotableBytes, true);
                                findViewById(TextView.class, R.id.tv_memory_capacity).setText(arrays[0]);
                                findViewById(TextView.class, R.id.tv_memory_size_unit).setText(arrays[1]);

                                // Caching before the clean means the next visit drops these
                                // processes if their pid is unchanged.
                                for (ItemState info : cleanItems) { // 缓存上次清除的数据
                                    AppPrefs.boostedAppCache.put(info.name, info);
                                }

                                // Spreads about 3 s over the items, capped at 100 ms each: 10
                                // items give 300, capped to 100, and 50 items give 60. cleanItems
                                // is not empty here, so the division is safe.
                                int interval = 3000 / cleanItems.size();
                                findViewById(WaveView.class, R.id.view_wave_result).setProgress(progressPercent);
                                // A shallow copy is passed because onClean removes entries from
                                // cleanItems while the manager is still walking its own list.
                                MemoryCleanManager.getInstance().
                                        doMemoryClean(BoostResultActivity.this,
                                                (ArrayList<ItemState>) cleanItems.clone(),
                                                Math.min(100, interval));
                            }
                        }
                    }
                });
            }
        });
    }

    public void init() {
        findViewById(TextView.class, R.id.tv_title).setText(ResourceUtils.getString(R.string.boost_do_boost));
        adView = findViewById(R.id.ad_view);
        titleText = findViewById(R.id.tv_result_title);
        descriptionText = findViewById(R.id.tv_result_des);
        // Shows 0 % until initData or showResult replaces the counter.
        findViewById(TextView.class, R.id.tv_memory_capacity).setText(FileSizeFormatter.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.tv_memory_size_unit).setText("%");

        FontHelper.setFontTypeForIds(getWindow().getDecorView(), new int[]{
                R.id.tv_memory_capacity, R.id.tv_memory_size_unit, R.id.tv_ram_des,
                R.id.tv_optimal, R.id.clean_text, R.id.tv_boost_optimal});

        // The ad listener gets the decor view as its root view, so it can find ad_view and its
        // children.
        adManager = new NativeAdManager(new ResultAdListener(getWindow().getDecorView(),
                "",
                "ca-app-pub-0000000000000000/0000000000",
                2,
                "",
                false));
        // Refreshes every 5 minutes (300000 ms), and not again when the ad is clicked.
        adManager.setRefreshInterval(5 * 60 * 1000);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        findViewById(R.id.ad_view).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("StatementWithEmptyBody")
            @Override
            public void onClick(View v) {
                if (adManager.performClick()) {
                }
            }
        });

        // The returned count decides later whether feature cards or only the ad panel can be
        // shown.
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(
                this,
                4,
                shouldBackToMain(),
                new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int featureType, Intent intent) {
                        // Remembers the choice so a matching FeatureFinishedEvent can be
                        // recognised, tags the intent with it, then leaves this screen.
                        selectedFeature = featureType;
                        intent.putExtra(FeatureFillView.EXTRA_FEATURE, featureType);
                        startActivity(intent);
                        finish();
                    }
                }
        );
        // Guarded so a repeated init does not register twice; onDestroy unregisters with the same
        // check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onCleanStart() {

    }

    @Override
    public void onClean(String name, long size) {
        // Matches the first item with the reported name. The break is required: removing from
        // cleanItems and then continuing the for-each would throw ConcurrentModificationException.
        boolean found = false;
        for (ItemState itemState : cleanItems) {
            if (itemState.name.equals(name)) {
                cleanItems.remove(itemState);
                found = true;
                break;
            }
        }

        // Example: promotable 400 MB, remaining 400 MB, and a 250 MB process is cleaned. That
        // leaves 150 MB, a ratio of 0.375, which is below 0.5 and gives the first colors, and sets
        // the wave to 37. A promotable total of 0 is routed to the error branch instead of
        // dividing.
        if (found && promotableBytes != 0) {
            remainingBytes -= size;
            setWidgetColor((double) remainingBytes / promotableBytes < 0.5);
            String[] arrays = FileSizeFormatter.formatSizeByteToArray(
                    ApplicationEx.getInstance(), remainingBytes, true);
            findViewById(TextView.class, R.id.tv_memory_capacity).setText(arrays[0]);
            findViewById(TextView.class, R.id.tv_memory_size_unit).setText(arrays[1]);
            findViewById(WaveView.class, R.id.view_wave_result).setProgress(
                    (int) (remainingBytes * 100 / promotableBytes));
        } else {
            // An unknown name is only logged; the completion check below still runs.
            Logger.error(new Exception("not found app info"));
        }

        // The result appears only once every listed item has been reported by name.
        if (cleanItems.size() == 0) {
            if (rotationAnimator != null) {
                rotationAnimator.cancel();
            }
            showResult(true);
        }
    }

    @Override
    public void onCleanFinish() {

    }

    private void exitPage() {
        // Ignored while cleaning or while the result animation runs; backEnabled is restored at
        // the end of showFeatureOrAd.
        if (!cleanStarted && backEnabled) {
            // When MainActivity is not active and shouldBackToMain() is true, the screen returns
            // to HotDotHelper's back destination instead of closing to nothing.
            if (!MainActivity.isActive && shouldBackToMain()) {
                startActivity(HotDotHelper.getBackDestIntent(this));
            }
            finish();
            Statistics.endTimedEvent("结果页停留时间");
        }
    }

    private void showResult(boolean animated) {
        // Back stays blocked until the sliding panel in showFeatureOrAd finishes.
        backEnabled = false;
        findViewById(TextView.class, R.id.tv_title).setText(ResourceUtils.getString(R.string.boost_result_title));
        findViewById(WaveView.class, R.id.view_wave_result).onVisibleChanged(View.GONE);
        if (animated) {
            // This timestamp feeds the 30-minute check in onCreate.
            AppPrefs.setLong("last_boost_time", System.currentTimeMillis());
            // Stores the used-memory share left after cleaning, clamped at 0. Used 3000 MB,
            // promotable 500 MB and total 4000 MB give 62. An unknown total (0) stores 0.
            int boostPromote = totalBytes == 0 ? 0 : (int) ((usedBytes - promotableBytes) * 100 / totalBytes);
            AppPrefs.setKeepBoostPromotion(boostPromote > 0 ? boostPromote : 0);
        } else {
            // The replayed result has no clean to show, so the wave is emptied.
            findViewById(WaveView.class, R.id.view_wave_result).setProgress(0);
        }
        cleanStarted = false;

        // Half of the view's width and height, used as the pivot so the flip turns around the
        // center of the view.
        final float centerX = findViewById(RelativeLayout.class, R.id.layout_top_view).getWidth() / 2.0f;
        final float centerY = findViewById(RelativeLayout.class, R.id.layout_top_view).getHeight() / 2.0f;

        // First half of the flip, from 0 to 90 degrees, which leaves the view edge-on.
        // AcceptAnimationListener swaps the content at that point and plays the second half.
        Flip3DAnimation rotation =
                new Flip3DAnimation(0, 90, centerX, centerY, 310.0f, true);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new AcceptAnimationListener());

        findViewById(RelativeLayout.class, R.id.layout_top_view).startAnimation(rotation);

        // Shows the freed size only when it is positive; the view is hidden anyway when nothing
        // was freed.
        descriptionText.setText(promotableBytes > 0 ? FileSizeFormatter.formatFileSize(
                ApplicationEx.getInstance(),
                promotableBytes, true, "0B") : "");
        if (promotableBytes == 0) {
            titleText.setText(ResourceUtils.getString(R.string.best_performance));
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setVisibility(View.VISIBLE);
            titleText.setText(ResourceUtils.getString(R.string.boost_result_promote));
        }

        AppPrefs.setBoolean("boost_show_main_anim", true);
    }

    /**
     * Also resets remainingBytes, so it has to run before cleaning starts and before onClean
     * counts down.
     */
    private void sumPromotable() {
        promotableBytes = 0;
        for (int i = 0, size = cleanItems.size(); i < size; i++) {
            ItemState itemState = cleanItems.get(i);
            // Items without a known size get a random estimate of up to 100 MB
            if (itemState.memorySize == 0) {
                // The estimate is written back into the item, so the cached entry keeps it too.
                // Example: items of 50 MB and 0 MB, with the second estimated at 37 MB, sum to 87
                // MB.
                itemState.memorySize = Math.round(100 * 1024 * 1024 * Math.random());
            }
            promotableBytes += itemState.memorySize;
        }
        remainingBytes = promotableBytes;
    }

    public void setWidgetColor(boolean lowPercent) {
        // Both wave layers change together; lowPercent picks the first pair of colors, otherwise
        // the second pair is used.
        if (lowPercent) {
            findViewById(WaveView.class, R.id.view_wave_result)
                    .setAboveWaveColor(ResourceUtils.getColor(R.color.color_FF17E269));
            findViewById(WaveView.class, R.id.view_wave_result)
                    .setBelowWaveColor(ResourceUtils.getColor(R.color.color_3217E269));
        } else {
            findViewById(WaveView.class, R.id.view_wave_result)
                    .setAboveWaveColor(ResourceUtils.getColor(R.color.color_FFE54646));
            findViewById(WaveView.class, R.id.view_wave_result)
                    .setBelowWaveColor(ResourceUtils.getColor(R.color.color_FF4C323B));
        }
    }

    private void startRotation() {
        // One turn of 0 to 359 degrees every 4 s, repeated without end and at linear speed, until
        // cancelled.
        rotationAnimator = ValueAnimator.ofInt(0, 359);
        rotationAnimator.setDuration(4000);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                findViewById(RelativeLayout.class, R.id.layout_arc).setRotation(value);
            }
        });
        rotationAnimator.start();
    }

    /**
     * Finishes the flip started in showResult and then runs the rest of the result sequence in
     * order: texts, icon shrink, scroll reveal.
     */
    class AcceptAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            float centerX = findViewById(RelativeLayout.class, R.id.layout_top_view).getWidth() / 2.0f;
            float centerY = findViewById(RelativeLayout.class, R.id.layout_top_view).getHeight() / 2.0f;

            // The content is swapped while the view is edge-on at 90 degrees, so the change is not
            // visible.
            findViewById(R.id.layout_wave).setVisibility(View.GONE);
            findViewById(R.id.layout_arc).setVisibility(View.GONE);
            findViewById(R.id.iv_accept_big).setVisibility(View.VISIBLE);
            Flip3DAnimation rotation =
                    new Flip3DAnimation(270, 360, centerX, centerY, 310.0f, false);
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new AccelerateInterpolator());
            findViewById(R.id.layout_top_view).startAnimation(rotation);

            findViewById(TextView.class, R.id.tv_optimal).setVisibility(View.VISIBLE);
            findViewById(TextView.class, R.id.tv_boost_memory).setVisibility(View.VISIBLE);
            // Without freed memory the text only reports a good state; otherwise it adds the
            // formatted size.
            if (promotableBytes == 0) {
                findViewById(TextView.class, R.id.tv_boost_memory).setText(
                        ResourceUtils.getString(R.string.boost_result_good_promotion));
            } else {
                findViewById(TextView.class, R.id.tv_boost_memory).setText(ResourceUtils.getString(R.string.boost_result_promote) + " " +
                        (promotableBytes > 0 ? FileSizeFormatter.formatFileSize(
                                ApplicationEx.getInstance(),
                                promotableBytes, true, "0B") : ""));
            }

            // The check mark and texts stay visible for one second before they fade out.
            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                @Override
                public void run() {
                    fadeOutTexts();
                    // Builds iconAnimatorSet, which the next line starts. The two calls must stay
                    // in this order.
                    shrinkIcons(findViewById(R.id.iv_accept_big), findViewById(R.id.iv_accept_small));
                    iconAnimatorSet.start();
                    // The listener is added after start(), but the end event only fires a second
                    // later, so revealScroll still runs.
                    iconAnimatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            revealScroll();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    }

    /**
     * Scales only the big icon from full size to 0 on both axes over 1 s; the caller starts the
     * stored set.
     */
    private void shrinkIcons(View acceptBig, View acceptSmall) {
        iconAnimatorSet = new AnimatorSet();
        Animator iconAnimator1 = ObjectAnimator.ofFloat(acceptBig, "scaleX", 1, 0);
        Animator iconAnimator2 = ObjectAnimator.ofFloat(acceptBig, "scaleY", 1, 0);
        iconAnimatorSet.playTogether(iconAnimator1, iconAnimator2);
        iconAnimatorSet.setDuration(1000);
    }

    private void fadeOutTexts() {
        // One AlphaAnimation is shared by both texts; fillAfter keeps them transparent after the
        // fade.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setFillAfter(true);
        findViewById(TextView.class, R.id.tv_optimal).startAnimation(alphaAnimation);
        findViewById(TextView.class, R.id.tv_boost_memory).startAnimation(alphaAnimation);
    }

    private void revealScroll() {
        // Slides view_scroll from the bottom edge of layout_top up to its own position over 1 s,
        // after a 100 ms delay.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(findViewById(R.id.layout_top).getBottom(), 0);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.view_scroll).setVisibility(View.VISIBLE);
                int currentValue = (int) animation.getAnimatedValue();
                findViewById(R.id.view_scroll).animate().translationY(currentValue).setDuration(0).start();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Freed share of total memory, at least 1 when anything was freed. 200 MB out of
                // 4000 MB gives 5; 10 MB rounds down to 0 and is raised to 1; nothing freed or an
                // unknown total gives 0.
                int percent = (int) (totalBytes == 0 ? 0 : (promotableBytes != 0 ?
                        Math.max(promotableBytes * 100 / totalBytes, 1) : 0));
                findViewById(TextView.class, R.id.clean_text).setText(Html.fromHtml(
                        String.format(ResourceUtils.getString(R.string.boost_memory), percent + "%")));
                findViewById(R.id.view_scroll).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.view_scroll).setVisibility(View.VISIBLE);
                // layout_top is fully covered by now, so it is hidden; then the ad or feature
                // panel is queued.
                findViewById(R.id.layout_top).setVisibility(View.INVISIBLE);
                scheduleAdReveal();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setStartDelay(100);
        valueAnimator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The arc animator repeats without end, so it is stopped here or it would keep updating
        // views of a closed screen.
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }
    }

    /**
     * 1.5 s after the scroll appears, a loaded ad gets the big panel. Otherwise the feature cards
     * are shown and the feature view prepares its ad view.
     */
    private void scheduleAdReveal() {
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if (adShown.get()) {
                    showFeatureOrAd(true);
                } else {
                    showFeatureOrAd(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }

    /**
     * Ties the native ad callbacks to this screen's state: it records that an ad was shown and
     * decides what an ad click does.
     */
    private class ResultAdListener extends AdViewConfig {

        public ResultAdListener(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
            super(rootView, fbKey, admobKey, admobType, unitTag, isBanner);
        }

        @Override
        public void onRefreshClicked() {
            // A refresh requested from the ad view is forced at once, independent of the 5-minute
            // interval.
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown.set(true);
        }

        @Override
        public int getAdmobHeight() {
            // The ad is given half the screen height.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean fb) {
            // With feature cards, the swap to the cards waits for onResume. With none, the page is
            // left after 1 s, through exitPage and its back-key checks.
            if (featureCount > 0) {
                pendingFeatureShow = true;
                BoostResultActivity.this.findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
                    @Override
                    public void run() {
                        exitPage();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }

    }

    private void slideAdOut(final boolean showFeaturesAfter) {
        // Moves ad_view from just below layout_des down off the bottom of the screen. With
        // showFeaturesAfter it then brings the panel back up, this time showing the feature cards.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16),
                ScreenUtils.getScreenHeight());
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int currentValue = (int) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(currentValue).setDuration(0).start();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (showFeaturesAfter) {
                    showFeatureOrAd(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        valueAnimator.setStartDelay(100);
        valueAnimator.start();
    }

    /**
     * Places ad_view 16 dp below layout_des and sizes view_ad to fill the screen height minus 112
     * dp and the height of layout_des. It then slides the panel up from the screen height to 0
     * over 1 s.
     */
    private void showFeatureOrAd(final boolean bigAd) {
        RelativeLayout layout = findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        layout.setLayoutParams(layoutParams);

        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.layout_des).getHeight();

        final ValueAnimator valueAnimator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int currentValue = (int) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(currentValue).setDuration(0).start();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The ad is shown when a big ad was asked for or when there are no feature cards;
                // otherwise the cards are shown and their display is logged.
                if (bigAd || featureCount == 0) {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                } else {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Statistics.logEvent("导量-加速页面结果页显示");

                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Statistics.logEvent("显示SmartLock开启卡片");
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The only place back is enabled again after showResult.
                backEnabled = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setStartDelay(100);
        valueAnimator.start();
    }

    /**
     * EventBus calls this by its name on the main thread for each FeatureFinishedEvent posted
     * while this activity is registered.
     */
    public void onEventMainThread(FeatureFinishedEvent event) {
        // Closes the screen when the feature the user picked reports that it finished, not that
        // its page was left by the back key. A feature type of 0 never matches.
        if (event.featureType != 0 && selectedFeature == event.featureType
                && !isFinishing() && !event.backPressed) {
            finish();
        }
    }

}
