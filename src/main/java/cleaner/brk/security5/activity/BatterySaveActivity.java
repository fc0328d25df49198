/*
 * Lets the user pick apps to stop in order to save battery, passes the picked ones to
 * MemoryCleanManager, slides each picked row off screen, and then opens BatterySaveResultActivity.
 * If the last save was under 30 minutes ago and no apps were left unpicked then, onCreate goes
 * straight to the result page. The list comes from an intent extra, from CleanCache's clean list,
 * or from CleanCache.ignoredItems. Each app gets its share from a BatteryStatsManager snapshot,
 * and the list is sorted from highest to lowest. The result page opens only after both the
 * clean-finished callback and the last row's animation have arrived. Two AtomicBoolean flags
 * coordinate this: whichever event comes second resets both flags and shows the result.
 */
package cleaner.brk.security5.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.BatteryMonitor;
import cleaner.brk.security5.manager.CleanCache;
import cleaner.brk.security5.manager.HotDotHelper;
import cleaner.brk.security5.manager.MemoryCleanManager;
import cleaner.brk.security5.model.events.FeatureFinishedEvent;
import cleaner.brk.security5.model.pojo.ItemState;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.BatteryFormat;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.view.FeatureFillView;
import cleaner.brk.security5.view.ViewCache;

import com.battery.stats.BatteryStatsManager;
import com.batterystats.model.BatteryUsageItem;
import com.batterystats.model.RealTimeStatsData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class BatterySaveActivity extends BaseActivity implements MemoryCleanManager.MemoryCleanListener {

    /**
     * Filled from the checked rows when the stop button is clicked. A copy goes to the cleaner,
     * and showAnimResult empties this list.
     */
    private ArrayList<ItemState> selectedApps = new ArrayList<ItemState>();

    /**
     * onFinish also does nothing while this is true, which blocks back presses during a clean.
     * showResult clears it.
     */
    private boolean cleaning; // 标记是否正在清理过程中，防止重复点击，启动多次清理任务

    private TextView currentValueView;
    private ListView batteryListView;
    private SaveAdapter adapter;
    private Button stopButton;

    private RealTimeStatsData statsData;
    private int screenWidth;
    /**
     * Set once the result page has been started, so onFinish does not also open the back
     * destination.
     */
    private boolean resultShown;
    /**
     * Set by computeResultLevel before cleaning starts. On the shortcut path in onCreate it is
     * never computed, so it is still the default 0.
     */
    private long resultLevel;

    private ArrayList<AppConsumeItem> itemList = new ArrayList<AppConsumeItem>();
    /**
     * Suffixes cycled by dotsTicker after the "scanning" text, adding one more dot each tick and
     * then starting over.
     */
    String[] dotSuffixes = { "", " .", " ..", " ..." };
    private int dotIndex = 0;
    /**
     * One flag is set by onCleanFinish and the other by the end of the row animation. Whichever
     * side sees both flags true resets them and calls showAnimResult.
     */
    private AtomicBoolean cleanFinished = new AtomicBoolean(false);
    private AtomicBoolean animFinished = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //30分钟内再次进入且没有剩余App时，直接展示上次省电的结果
        if (CleanCache.ignoredItems.size() != 0 || System.currentTimeMillis() - AppPrefs.getLong("last_battery_save", 0) >= DateUtils.MINUTE_IN_MILLIS * 30) {
            setContentView(R.layout.activity_battery_save);
            iniAdsBanner();
            initViews();
            loadApps();
            setupStopButton();
        } else {

            // resultShown is set before onFinish, so onFinish just finishes without opening the
            // back destination. cleaning is false here, so finish does run.
            Intent intent = IntentUtils.createActivityStartIntent(this, BatterySaveResultActivity.class);
            intent.putExtra("intent_data", resultLevel);
            intent.putExtra("back_to_main", shouldBackToMain());
            startActivity(intent);
            resultShown = true;
            onFinish();
        }
    }

    /**
     * Must run after setContentView, because it looks up the banner view in the inflated layout.
     */
    public void iniAdsBanner() {
        AdView adView = findViewById(R.id.bannerAdView);
        AdRequest adRequest = new  AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void initViews() {
        setPageTitle(R.string.page_battery_save);
        currentValueView = findViewById(R.id.current_value);
        stopButton = findViewById(R.id.stop_btn);
        // Stays disabled until the app list has been filled, so a click cannot start a clean on an
        // empty list.
        stopButton.setEnabled(false);
        batteryListView = findViewById(R.id.battery_list);
        adapter = new SaveAdapter();
        batteryListView.setAdapter(adapter);
        // Shows the battery's current available percent, formatted as a locale integer.
        currentValueView
                .setText(String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(BatteryMonitor.getInstance().availBatteryPercent())));
        // Used as the slide-out distance in animateRemoveItem.
        screenWidth = ScreenUtils.getScreenWidth();
    }

    private void setupStopButton() {
        findViewById(R.id.stop_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!cleaning) {
                    findViewById(R.id.stop_btn).setEnabled(false);
                    cleaning = true;
                    // 将被选中的app加入到selectedApps中
                    for (AppConsumeItem item : itemList) {
                        // Rows start selected when they are built, so unchecked rows are exactly
                        // the ones the user toggled off.
                        if (item.appInfo.selected) {
                            selectedApps.add(item.appInfo);
                        }
                    }
                    // Runs before cleaning so that resultLevel is ready when showResult puts it in
                    // the intent.
                    computeResultLevel(selectedApps);
                    // ArrayList.clone makes a shallow copy. Clearing selectedApps later does not
                    // empty the list the cleaner received, although the ItemState objects are
                    // shared.
                    MemoryCleanManager.getInstance().doMemoryClean(BatterySaveActivity.this, (ArrayList<ItemState>) selectedApps.clone(), 0);
                }
            }
        });
    }

    // 加载耗电App列表
    private void loadApps() {

        // Must be loaded before getPercentByPackage runs, because that method searches this
        // snapshot.
        statsData = BatteryStatsManager.getInstance(this).getStatsData();
        //Look up the cache at first
        if (CleanCache.ignoredItems.size() == 0) {
            setDotsAnimating(true);
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    // An "app_list" extra that is missing or empty falls back to CleanCache's
                    // clean list.
                    final List<ItemState> itemList = (List<ItemState>) getIntent().getSerializableExtra("app_list");
                    final List<ItemState> cleanList = (itemList == null || itemList.size() == 0) ? CleanCache.getInstance().getCleanList() : itemList;
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips building the rows if the activity is already finishing by the
                            // time the load returns.
                            if (!isFinishing()) {
                                for (ItemState itemState : cleanList) {
                                    itemState.selected = true;
                                    AppConsumeItem item = new AppConsumeItem();
                                    item.packageName = itemState.name;
                                    item.percent = getPercentByPackage(itemState.name);
                                    item.appInfo = itemState;
                                    BatterySaveActivity.this.itemList.add(item);
                                }
                                sortItems();
                                adapter.notifyDataSetChanged();
                                stopButton.setEnabled(true);
                                setDotsAnimating(false);
                                findViewById(TextView.class, R.id.tv_advice).setText(R.string.battery_save_advice);
                            }
                        }
                    });

                }
            });
        } else {
            findViewById(TextView.class, R.id.tv_advice).setText(R.string.battery_save_advice);
            // Leftover apps from the last visit are all checked again.
            for (ItemState itemState : CleanCache.ignoredItems) {
                itemState.selected = true;
                AppConsumeItem item = new AppConsumeItem();
                item.packageName = itemState.name;
                item.percent = getPercentByPackage(itemState.name);
                item.appInfo = itemState;
                itemList.add(item);
            }
            stopButton.setEnabled(true);
            sortItems();
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Unselected apps are kept in CleanCache.ignoredItems, so the next visit opens the full page
     * with them instead of the cached result.
     */
    @Override
    public void onCleanStart() {
        // 把选中状态为false的加入CleanCache.ignoredItems
        CleanCache.ignoredItems.clear();
        // Rebuilds ignoredItems from scratch, so it holds only the apps left unchecked on this
        // run.
        for (AppConsumeItem item : itemList) {
            if (!item.appInfo.selected) {
                CleanCache.ignoredItems.add(item.appInfo);
            }
        }
        boolean removeUnselectedItem = false;
        // Walks backwards so that removing index i does not shift the items not yet visited.
        for (int i = itemList.size() - 1; i >= 0; i--) {
            AppConsumeItem c = itemList.get(i);
            if (!c.appInfo.selected) {
                itemList.remove(i);
                removeUnselectedItem = true;
            }
        }

        if (removeUnselectedItem) {
            adapter.notifyDataSetChanged();
        }
        // When rows were removed, waits 500 ms so the ListView can redraw before child views are
        // looked up by position. Otherwise it starts at once.
        TaskScheduler.scheduleTaskOnUiThread(removeUnselectedItem ? 500 : 0, new Runnable() {
            @Override
            public void run() {
                int lastIndex = -1;
                // 1. lastIndex
                for (int i = itemList.size() - 1; i >= 0; i--) {
                    if (itemList.get(i).appInfo.selected) {
                        lastIndex = i;
                        break;
                    }
                }
                // 2. anim queue
                if (lastIndex == -1) {
                    animFinished.set(true);
                    if (animFinished.get() && cleanFinished.get()) {
                        animFinished.set(false);
                        cleanFinished.set(false);
                        showAnimResult();
                    }
                } else {
                    for (int i = 0; i < itemList.size(); i++) {
                        if (itemList.get(i).appInfo.selected) {
                            final int index = i;
                            final int finalLastIndex = lastIndex;
                            // Staggers the start times, so row i slides out after i*100 ms; for
                            // example, row 3 starts at 300 ms.
                            TaskScheduler.scheduleTaskOnUiThread(i * 100, new Runnable() {
                                @Override
                                public void run() {
                                    // Converts the adapter position into an index among the
                                    // visible children. Rows scrolled off screen give null.
                                    View selectedView = batteryListView.getChildAt(index - batteryListView.getFirstVisiblePosition());
                                    if (selectedView == null) {
                                        // 不在屏幕内的item没有对应的View，直接按动画结束处理
                                        if (index == finalLastIndex) {
                                            animFinished.set(true);
                                            if (animFinished.get() && cleanFinished.get()) {
                                                animFinished.set(false);
                                                cleanFinished.set(false);
                                                showAnimResult();
                                            }
                                        }
                                        return;
                                    }
                                    // Drops any animation still on the view before starting the
                                    // slide-out.
                                    selectedView.clearAnimation();
                                    animateRemoveItem(selectedView, index == finalLastIndex);
                                }
                            });
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onClean(String pkg, long cleaned) {
        // do nothing
    }

    /**
     * May arrive before or after the last animation ends. Only the second of the two events calls
     * showAnimResult.
     */
    @Override
    public void onCleanFinish() {
        Logger.logDebug("dev", "clean finish");
        cleanFinished.set(true);
        if (animFinished.get() && cleanFinished.get()) {
            animFinished.set(false);
            cleanFinished.set(false);
            showAnimResult();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A list still loading never stops the dots itself.
        setDotsAnimating(false);
    }

    /**
     * When addCleanTime is true, stores the timestamp that onCreate's 30-minute check reads.
     */
    private void showResult(boolean addCleanTime) {
        Logger.logDebug("dev", "show result");
        if (isFinishing()) {
            return;
        }
        if (addCleanTime) {
            AppPrefs.setLong("last_battery_save", System.currentTimeMillis());
        }
        // Cleared before onFinish, because onFinish ignores calls while a clean is running.
        cleaning = false;
        Intent intent = IntentUtils.createActivityStartIntent(this, BatterySaveResultActivity.class);
        intent.putExtra("intent_data", resultLevel);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        resultShown = true;
        // Posts false with the feature id from the intent, defaulting to 0. onBackPressed posts
        // true instead.
        EventBus.getDefault().post(
                new FeatureFinishedEvent(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
        onFinish();

    }

    @Override
    public void onBackPressed() {
        Statistics.logEvent("省电页面-点击返回的次数");
        // Reports the feature as finished by leaving, then tries to close the page. onFinish does
        // nothing while a clean runs.
        EventBus.getDefault()
                .post(new FeatureFinishedEvent(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
        onFinish();
    }

    /**
     * If no result was shown, MainActivity is not active and shouldBackToMain allows it, opens
     * HotDotHelper's back destination before finishing.
     */
    public void onFinish() {
        if (!cleaning) {
            if (!resultShown && !MainActivity.isActive) {
                if (shouldBackToMain()) {
                    Intent destIntent = HotDotHelper.getBackDestIntent(this);
                    startActivity(destIntent);
                }
            }

            finish();
        }
    }

    /**
     * One row of the list. percent comes from the stats snapshot, and appInfo carries the selected
     * flag that the checkbox and the cleaner use.
     */
    class AppConsumeItem {
        public double percent;
        public String packageName;
        public ItemState appInfo;
    }

    private class SaveAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_batterysave, null);
            }
            final AppConsumeItem item = itemList.get(position);
            ((TextView) ViewCache.get(convertView, R.id.consume_value))
                    .setText(" " + BatteryFormat.percentFormat(item.percent));
            ((TextView) ViewCache.get(convertView, R.id.app_item_name))
                    .setText(PackageUtil.getNameByPackage(item.packageName));
            // The checkbox tag holds the position, but the click handler reads the position from
            // the layout's tag set below.
            ViewCache.get(convertView, R.id.app_item_check).setTag(position);
            ((CheckBox) ViewCache.get(convertView, R.id.app_item_check)).setChecked(item.appInfo.selected);
            ((ImageView) ViewCache.get(convertView, R.id.app_item_icon))
                    .setImageDrawable(PackageUtil.getPackageIcon(item.packageName));
            LinearLayout layout = ViewCache.get(convertView, R.id.linear_layout_app_item);
            // A new listener is attached on every bind. Because it reads the position from the
            // layout's tag, a reused row toggles the item it currently shows.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox box = view.findViewById(R.id.app_item_check);
                    // Uses the checkbox's displayed state and inverts it.
                    boolean isChecked = !box.isChecked();
                    Integer positionInt = (Integer) view.getTag();

                    itemList.get(positionInt.intValue()).appInfo.selected = isChecked;
                    box.setChecked(isChecked);
                    
                    // 控制按钮是否可以点
                    Set<AppConsumeItem> selectedItems = new HashSet<AppConsumeItem>();
                    for (AppConsumeItem item : itemList) {
                        if (item.appInfo.selected) {
                            selectedItems.add(item);
                        }

                    }
                    
                    if (selectedItems.size() == 0) {
                        stopButton.setEnabled(false);
                    } else {
                        stopButton.setEnabled(true);
                    }
                    // Redraws the rows so every checkbox matches the model.
                    adapter.notifyDataSetChanged();
                }
            });
            layout.setTag(position);
            return convertView;
        }
    }

    /**
     * Linear search of the snapshot by package name. A package missing from the snapshot gets 0.
     */
    private double getPercentByPackage(String packageName) {
        for (BatteryUsageItem item : statsData.appList) {
            if (item.packageName.equals(packageName)) {
                return item.percent;
            }
        }
        return 0;
    }

    /**
     * Maps the count of selected apps to a random level: 0 apps gives 0, 1–3 give 1 or 2, 4–8 give
     * 3 or 4, and 9 or more give 5 or 6. For example, 5 apps gives 3 + nextInt(2), which is 3 or
     * 4.
     */
    private void computeResultLevel(ArrayList<ItemState> selected) {
        int selectedNum = selected.size();
        Random rand = new Random();

        if (selectedNum == 0) {
            resultLevel = 0;
        } else if (selectedNum < 4) {
            resultLevel = 1 + rand.nextInt(2);
        } else if (selectedNum < 9) {
            resultLevel = 3 + rand.nextInt(2);
        } else {
            resultLevel = 5 + rand.nextInt(2);
        }
    }

    /**
     * Sorts in ascending order and then reverses, giving descending order. For example, 0.1, 0.3,
     * 0.2 becomes 0.1, 0.2, 0.3 and then 0.3, 0.2, 0.1. The reverse also flips the order of rows
     * with equal percents.
     */
    private void sortItems() {
        synchronized (itemList) {
            Collections.sort(itemList, new PercentComparator());
            Collections.reverse(itemList);
        }
    }

    /**
     * Orders by percent from lowest to highest, returning 0 when the two are equal.
     */
    class PercentComparator implements Comparator<AppConsumeItem> {
        @Override
        public int compare(AppConsumeItem c1, AppConsumeItem c2) {
            int result = 0;
            if (c1.percent != c2.percent) {
                if (c1.percent > c2.percent) {
                    result = 1;
                } else {
                    result = -1;
                }
            }
            return result;
        }
    }

    private void setDotsAnimating(boolean animating) {
        if (animating) {
            // Ticks every 400 ms starting at once. Removing dotsTicker stops the ticks.
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 400, dotsTicker);
        } else {
            TaskScheduler.removeScheduledTask(dotsTicker);
        }
    }

    Runnable dotsTicker = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Wraps the index before using it, so the fifth tick (index 4) shows the bare
                    // "scanning" text again.
                    dotIndex = dotIndex % 4;
                    String dots = getText(R.string.scanning) + dotSuffixes[dotIndex];
                    findViewById(TextView.class, R.id.tv_advice).setText(dots);
                    dotIndex++;
                }
            });
        }
    };

    /**
     * Empties the list and the selection before showResult(true), which also records the save
     * time.
     */
    public void showAnimResult() {
        itemList.clear();
        selectedApps.clear();
        adapter.notifyDataSetChanged();
        showResult(true);
    }

    // 省电动画
    private void animateRemoveItem(final View view, boolean lastone) {
        Animation anim = new Animation() {
            @Override public boolean willChangeBounds() { return true; }
            // Slides the row left by the animation's fraction of the screen width; halfway on a
            // 1080 px screen that is -540. At the end (1f) the row is set to GONE.
            @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (interpolatedTime == 1f) {
                view.setVisibility(View.GONE);
            } else {
                int offset = (int)(-screenWidth * interpolatedTime);
                view.setTranslationX(offset);
                view.requestLayout();
            }
            }
        };

        // Only the last row reports its end. It starts latest and every row runs for the same 600
        // ms, so its end marks the finish of the whole sequence.
        if (lastone) {
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //利用等待的方式，在清理动画完毕之前，不弹出结果页面
                    Logger.logDebug("dev", "anim finish");
                    animFinished.set(true);
                    if (animFinished.get() && cleanFinished.get()) {
                        animFinished.set(false);
                        cleanFinished.set(false);
                        showAnimResult();
                    }
                }
            });
        }

        // fillAfter keeps the final state once the 600 ms animation ends, and the animation does
        // not repeat.
        anim.setDuration(600);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        anim.setFillBefore(false);
        view.startAnimation(anim);
    }

}
