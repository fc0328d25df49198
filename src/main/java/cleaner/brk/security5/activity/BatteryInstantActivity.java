/*
 * Lists per-app battery usage from the battery stats library, with total power and drain and a
 * header that turns red while a package is flagged as draining fast. initData drops that flag once
 * 30 minutes have passed since "last_drain_fast_time", loads the current stats snapshot and starts
 * the ad; initViews then fills header, list and totals from that snapshot. Each non-empty
 * RealTimeStatsEvent replaces the snapshot, puts the flagged package first (adding a generated
 * entry if it is absent) and redraws everything. Tapping a row opens the app detail page in
 * battery mode, type 1.
 */
package cleaner.brk.security5.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.manager.RealTimeStats;
import cleaner.brk.security5.model.events.RealTimeStatsEvent;
import cleaner.brk.security5.util.BatteryFormat;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.StringUtils;
import cleaner.brk.security5.view.ViewCache;

import com.battery.stats.BatteryStatsManager;
import com.batterystats.model.BatteryUsageItem;
import com.batterystats.model.RealTimeStatsData;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Description:展示实时耗电数据详情
 */

public class BatteryInstantActivity extends BaseActivity {
    /**
     * Replaced by initData's snapshot and then by each event's data; totals are read from
     * whichever is current.
     */
    private RealTimeStatsData realTimeStatsData = new RealTimeStatsData();
    private BatteryListAdapter listAdapter;
    private ListView listView;
    private NativeAdManager adManager;
    /**
     * Holds the snapshot's own usageList reference, so the reorder in the event handler changes
     * that list in place.
     */
    private ArrayList<BatteryUsageItem> items = new ArrayList<>();
    /**
     * Read once, when the activity object is created; initData clears it with the
     * stored flag once that has expired.
     */
    private String drainingPackage = AppPrefs.getString("draining_fast_package_name", "");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_instant);
        // initData must come first because initViews reads the items and totals it loads.
        initData();
        initViews();
        bindBackClick();
        RealTimeStats.getInstance().startRealTimeStats(this);
        // Only when opened with this caller type does the stats manager record the notification
        // click time.
        if (callerTypeEquals("实时耗电-快速耗电通知点击")) {
            BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).markClickNotifyTime();
        }
        // The isRegistered check keeps a second register call on the same instance from reaching
        // the EventBus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        RealTimeStats.getInstance().stopRealTimeStats(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    private void initData() {
        long lastDrainTime = AppPrefs.getLong("last_drain_fast_time", 0);
        // 1800000 ms is 30 minutes; a missing time defaults to 0, so the elapsed time is the whole
        // clock value and the flag is cleared.
        if (System.currentTimeMillis() - lastDrainTime >= 1800000L) {
            AppPrefs.setString("draining_fast_package_name", "");
            drainingPackage = "";
        }
        realTimeStatsData = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).getRealTimeStatsData();
        items = realTimeStatsData.usageList;
        AdViewConfig adViewConfig = new InstantAdConfig(getWindow().getDecorView(), "",
                "ca-app-pub-0000000000000000/1111111111", 0,
                "", true);
        adManager = new NativeAdManager(adViewConfig);
        // 5 * 60 * 1000 = 300000 ms, a five-minute refresh.
        adManager.setRefreshInterval(5 * 60 * 1000L);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
    }

    private void initViews() {
        TextView title = findViewById(R.id.tv_title);
        title.setText(R.string.page_battery_instant);
        updateHeader();
        listAdapter = new BatteryListAdapter(this, items);
        listView = findViewById(R.id.battery_power_list);
        listView.setAdapter(listAdapter);
        findViewById(TextView.class, R.id.instant_total_power_value).setText(BatteryFormat.powerFormat(realTimeStatsData.totalPower));
        findViewById(TextView.class, R.id.instant_total_drain_value).setText(BatteryFormat.drainFormat(realTimeStatsData.totalDrain));
        // The loading view stays up until the first non-empty list, here or in onListDataChanged.
        if (items.size() > 0) {
            findViewById(TextView.class, R.id.loading_view).setVisibility(View.GONE);
        }
        FontHelper.setFontTypeForIds(getWindow().getDecorView(), new int[]{R.id.tv_title, R.id.tv_status, R.id.tv_list_title});
    }

    /**
     * Both the back bar and the header take the same color, and the status text follows the same
     * flag check.
     */
    private void updateHeader() {
        findViewById(R.id.layout_back_root).setBackgroundColor(headerColor());
        findViewById(R.id.layout_header).setBackgroundColor(headerColor());
        ((TextView) findViewById(R.id.tv_status)).setText(isDrainingFast() ? ResourceUtils.getString(R.string.battery_save_consumeh) : ResourceUtils.getString(R.string.battery_consume_normal));
    }

    /**
     * Reads the preference each time rather than the cached field, so a flag cleared elsewhere,
     * such as by AppDetailActivity, turns the header back to normal.
     */
    private boolean isDrainingFast() {
        return !TextUtils.isEmpty(AppPrefs.getString("draining_fast_package_name", ""));
    }

    private int headerColor() {
        return ResourceUtils.getColor(isDrainingFast() ? R.color.color_FFE54646 : R.color.color_FF072D3C);
    }

    public void onFinish() {
        finish();
    }

    private void bindBackClick() {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish();
            }
        });
    }

    /**
     * The list reference is passed again because the event handler reassigns items to the event's
     * list.
     */
    public void onListDataChanged() {
        findViewById(TextView.class, R.id.loading_view).setVisibility(View.GONE);
        listAdapter.setList(items);
        listAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(RealTimeStatsEvent aEvent) {
        // Events with an empty usage list are dropped, so the rows and totals on screen stay.
        if (0 == aEvent.data.usageList.size()) {
            return;
        }
        realTimeStatsData = aEvent.data;
        items = realTimeStatsData.usageList;
        // Uses the field read at creation and cleared only by initData, not the current
        // preference.
        if (!StringUtils.isEmpty(drainingPackage)) {
            BatteryUsageItem drainingItem = null;
            for (BatteryUsageItem item : items) {
                if (item.packageName.equals(drainingPackage)) {
                    drainingItem = item;
                    break;
                }
            }
            if (drainingItem != null) {
                // Removing and re-adding at index 0 moves the entry first: [A, B, C] with C
                // flagged becomes [C, A, B].
                items.remove(drainingItem);
            } else {
                // flagged package without stats gets generated values
                drainingItem = new BatteryUsageItem();
                drainingItem.packageName = drainingPackage;
                // Power falls in [50, 250) and drain in [0, 1); the totals still come from the
                // event and do not include these values.
                drainingItem.power = 50 + Math.random() * 200;
                drainingItem.drain = Math.random();
            }
            items.add(0, drainingItem);
        }
        onListDataChanged();
        findViewById(TextView.class, R.id.instant_total_power_value).setText(BatteryFormat.powerFormat(realTimeStatsData.totalPower));
        findViewById(TextView.class, R.id.instant_total_drain_value).setText(BatteryFormat.drainFormat(realTimeStatsData.totalDrain));
        updateHeader();
    }

    /**
     * Holds whatever list it is given without copying; the activity swaps it through setList
     * before notifying.
     */
    public class BatteryListAdapter extends BaseAdapter {
        private ArrayList<BatteryUsageItem> items;

        public BatteryListAdapter(Context context, ArrayList<BatteryUsageItem> aItems) {
            this.items = aItems;
        }

        public void setList(ArrayList<BatteryUsageItem> items) {
            this.items = items;
        }

        public int getCount() {
            return items != null ? items.size() : 0;
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // The click listener is set once per inflated row; since rows are reused, the position
            // is read from the tag at click time, not captured here.
            if (convertView == null) {
                convertView = LayoutInflater.from(BatteryInstantActivity.this).inflate(R.layout.layout_battery_instant_item, null);
                LinearLayout layout = ViewCache.get(convertView, R.id.layout_battery_instant_item);
                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tag is the position stored at the end of the latest getView for this
                        // row.
                        int position = (int) v.getTag();
                        BatteryUsageItem item = items.get(position);
                        if (!isFinishing()) {
                            IntentUtils.showAppDetailPage(BatteryInstantActivity.this, 1, item.packageName, false, "App详情页-从实时耗电进入");
                        }
                    }
                });
                FontHelper.setFontTypeForIds(convertView, new int[]{R.id.id_battery_usage_title});
            }

            BatteryUsageItem item = (BatteryUsageItem) getItem(position);
            ImageView iconView = ViewCache.get(convertView, R.id.id_battery_usage_icon);
            iconView.setImageDrawable(PackageUtil.getPackageIcon(item.packageName));
            TextView titleView = ViewCache.get(convertView, R.id.id_battery_usage_title);
            titleView.setText(PackageUtil.getNameByPackage(item.packageName));
            titleView = ViewCache.get(convertView, R.id.id_battery_power);
            titleView.setText(BatteryFormat.powerFormat(item.power));
            titleView = ViewCache.get(convertView, R.id.id_battery_drain);
            titleView.setText(BatteryFormat.drainFormat(item.drain));
            // Reads the preference per row, so the tag shows only while the stored flag still
            // names this package.
            if (item.packageName.equals(AppPrefs.getString("draining_fast_package_name", ""))) {
                LinearLayout layout = ViewCache.get(convertView, R.id.layout_tag);
                layout.setVisibility(View.VISIBLE);
            } else {
                LinearLayout layout = ViewCache.get(convertView, R.id.layout_tag);
                layout.setVisibility(View.GONE);
            }
            LinearLayout layout = ViewCache.get(convertView, R.id.layout_battery_instant_item);
            LinearLayout tag = ViewCache.get(convertView, R.id.layout_tag);
            layout.setTag(position);
            tag.setTag(position);
            return convertView;
        }
    }

    /**
     * Banner-style ad whose width is the base width less 16 dp, padded 16 dp on each side; a
     * refresh click forces a reload, a shown ad reveals the bottom separator, and ad clicks do
     * nothing extra.
     */
    private class InstantAdConfig extends AdViewConfig {
        public InstantAdConfig(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
            super(rootView, fbKey, admobKey, admobType, unitTag, isBanner);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClicked(boolean isFb) {

        }

        @Override
        public int getAdViewPaddingLeft() {
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return ScreenUtils.dp2Px(16);
        }
    }
}
