/*
 * Shows a ranked list of apps by their share of battery use, taken once from BatteryStatsManager's
 * current snapshot, along with a native banner ad. initViews attaches RankAdapter to the ListView
 * and starts the ad loader. It then copies the snapshot's appList into appStats and fills the
 * last-update label. The adapter reads appStats directly, so the order of appList is the rank
 * shown. Because ListView reuses row views, every row first gets the default colours and text
 * size, and then rows 0 and 1 get their own highlight colours.
 */
package cleaner.brk.security5.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.util.BatteryFormat;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.view.CircleProgressBar;
import cleaner.brk.security5.view.ViewCache;

import com.battery.stats.BatteryStatsManager;
import com.batterystats.model.BatteryUsageItem;
import com.batterystats.model.RealTimeStatsData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BatteryRankActivity extends BaseActivity {

    private ListView listView;
    private RankAdapter adapter;
    private ArrayList<BatteryUsageItem> appStats = new ArrayList<>();
    /**
     * Formats the snapshot's update time as month/day/year with a 24-hour clock, in the device's
     * default locale and time zone.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");

    /**
     * Created in initViews and set to null in onDestroy. RankBannerAd.onRefreshClicked reaches the
     * loader through this field.
     */
    private NativeAdManager adLoader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_rank);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate. This call is what shows the rows that initViews
        // appended to appStats after the adapter was attached. Later it redraws the list when the
        // user comes back to the screen.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adLoader = null;
    }

    private void initViews() {
        findViewById(TextView.class, R.id.tv_title).setText(R.string.battery_use_rank);
        listView = findViewById(ListView.class, R.id.lv_battery_rank);
        adapter = new RankAdapter();
        listView.setAdapter(adapter);

        //ad
        adLoader = new NativeAdManager(new RankBannerAd(getWindow().getDecorView(), "",
                "YOUR_ADMOB_AD_UNIT_ID",
                0, "", true));
        // 300000 ms, so the ad reloads every five minutes. Clicking the ad does not trigger a
        // reload.
        adLoader.setRefreshInterval(300000L);
        adLoader.setRefreshWhenClicked(false);
        adLoader.refreshAD();

        // The snapshot is read synchronously on the UI thread. Its appList is copied into
        // appStats, and updateTime is treated as epoch milliseconds for Date.
        RealTimeStatsData statsData = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext())
                .getStatsData();
        appStats.addAll(statsData.appList);
        String dataTimeStr = dateFormat.format(new Date(statsData.updateTime));
        // The last_update_time string takes the formatted time as its single format argument.
        findViewById(TextView.class, R.id.tv_update_time).setText(String.format(ResourceUtils
                .getString(R.string.last_update_time), dataTimeStr));
        // The custom font is applied only to the update-time label; row fonts are set in getView.
        FontHelper.setFontTypeForIds(getWindow().getDecorView(), new int[] { R.id.tv_update_time });
    }

    private class RankAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return appStats.size();
        }

        @Override
        public Object getItem(int position) {
            return appStats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated without a parent. Its fonts are set once here because a reused
            // row keeps them.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_battery_rank_item, null);
                FontHelper.setFontTypeForIds(convertView, new int[] {R.id.tv_app_name, R.id.tv_battery_percent});
            }

            // The rank shown is 1-based, so position 0 displays "1".
            BatteryUsageItem item = (BatteryUsageItem) getItem(position);
            ((TextView) ViewCache.get(convertView, R.id.tv_rank_num)).setText(position + 1 + "");
            //设置默认颜色
            ((TextView) ViewCache.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtils.getColor(R.color.color_3D4E586A));
            ((ImageView) ViewCache.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtil.getPackageIcon(item.packageName));
            ((TextView) ViewCache.get(convertView, R.id.tv_app_name)).setText(PackageUtil.getNameByPackage(item.packageName));
            ((TextView) ViewCache.get(convertView, R.id.tv_battery_percent)).setText(BatteryFormat.percentFormatPrecise(item.percent, 0));
            ((TextView) ViewCache.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtils.getColor(R.color.text_third_level_color));
            // The layout's size, which a recycled top row may have reduced.
            ((TextView) ViewCache.get(convertView, R.id.tv_battery_percent)).setTextSize(12);

            ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setCirclePaintColor(ResourceUtils.getColor(R.color.text_third_level_color));
            ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setCircleProgressBgColor(ResourceUtils.getColor(R.color.color_144E586A));
            ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setProgress((int)(item.percent * 100));
            // Applies the highlight after the defaults above, so a reused row that loses the top
            // position falls back to the neutral colours.
            if (position == 0) {
                // Compares the same rounded text the row displays. Only when it reads "100%" is
                // the percent label given the larger size ScreenUtils.px2Dp(30).
                if (BatteryFormat.percentFormatPrecise(item.percent, 0).equals("100%")) {
                    ((TextView) ViewCache.get(convertView, R.id.tv_battery_percent)).setTextSize(ScreenUtils.px2Dp(30));
                }
                ((TextView) ViewCache.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtils.getColor(R.color.color_FFE54646));
                ((TextView) ViewCache.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtils.getColor(R.color.color_E54646));
                ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setCirclePaintColor(ResourceUtils.getColor(R.color.color_E54646));
                ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setCircleProgressBgColor(ResourceUtils.getColor(R.color.color_144E586A));
            }
            // The second row gets its own set of highlight colours. Rows from index 2 on keep the
            // neutral defaults.
            if (position == 1) {
                ((TextView) ViewCache.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtils.getColor(R.color.color_worst));
                ((TextView) ViewCache.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtils.getColor(R.color.color_FFB446));
                ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setCirclePaintColor(ResourceUtils.getColor(R.color.color_FFB446));
                ((CircleProgressBar) ViewCache.get(convertView, R.id.battery_consume_circle_bar)).setCircleProgressBgColor(ResourceUtils.getColor(R.color.color_144E586A));
            }
            return convertView;
        }
    }

    private class RankBannerAd extends AdViewConfig {
        public RankBannerAd(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
            super(rootView, fbKey, admobKey, admobType, unitTag, isBanner);
        }

        @Override
        public void onRefreshClicked() {
            adLoader.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {
            // Reports 16 dp less width than the base config would give for the AdMob view.
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdClicked(boolean isExp) {

        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The separator above the ad becomes visible only once an ad has shown.
            BatteryRankActivity.this.findViewById(R.id.ad_separator_top).setVisibility(View.VISIBLE);
        }

        @Override
        public int getAdViewPaddingLeft() {
            // Adds 16 dp of padding on each side of the ad view, matching getAdViewPaddingRight.
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return ScreenUtils.dp2Px(16);
        }
    }
}
