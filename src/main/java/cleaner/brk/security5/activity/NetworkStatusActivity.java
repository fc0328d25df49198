/*
 * Shows live network use per app. init wires the views and the ad, then loadAppList fetches the
 * current per-app list off the UI thread and posts it back, where the download and upload totals
 * are summed, the header is redrawn and the list adapter is rebuilt. After that, NetworkSpeedEvent
 * posts from EventBus replace the list and the totals outright, and NetworkState posts rewrite the
 * network name line. appItems, the two totals and the adapter are the shared state, and these
 * paths touch them only on the main thread. Tapping a row or its action button opens the app
 * detail page for that row's package.
 */
package cleaner.brk.security5.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.HotDotHelper;
import cleaner.brk.security5.manager.NetworkSpeedManager;
import cleaner.brk.security5.model.events.NetworkState;
import cleaner.brk.security5.model.events.NetworkSpeedEvent;
import cleaner.brk.security5.model.pojo.AppSpeed;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.NetworkTypeMap;
import cleaner.brk.security5.util.NetworkUtils;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.SpeedFormatter;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.view.ViewCache;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Live per-app network speed screen. The header shows the summed download and upload rates and the
 * list shows one row per app. Both read the same AppSpeed fields: downloadSpeed is the download
 * figure and uploadSpeed is the upload figure.
 */
public class NetworkStatusActivity extends BaseActivity {
    public TextView networkNameView;
    public TextView downSpeedView;
    public TextView upSpeedView;
    public ListView listView;

    public SpeedAdapter adapter;
    /**
     * Summed download rate, in the units AppSpeed reports. It is set either by the loop in
     * loadAppList or directly from a NetworkSpeedEvent, and only refreshSpeedView reads it.
     */
    private long totalDownBytes;
    private long totalUpBytes;
    private TextView downUnitView;
    private TextView upUnitView;
    /**
     * Drives the ad placement built in init. NetworkAdView's refresh button calls back into it
     * through this field.
     */
    private NativeAdManager adRefresher;

    /**
     * Rows shown by the list. loadAppList and the speed event handler replace it rather than
     * changing it in place. onListDataChanged must follow each replacement, because the adapter
     * keeps its own reference.
     */
    public ArrayList<AppSpeed> appItems = new ArrayList();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_status);

        iniAdsBanner();
        init();

        // The guard is needed because greenrobot EventBus rejects registering the same subscriber
        // twice. Once registered, both onEventMainThread overloads receive posts on the main
        // thread.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
    public void iniAdsBanner() {
        AdView mAdView = findViewById(R.id.bannerAdView);
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering releases the bus's reference to this activity, so no events reach it after
        // it is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    private void exitPage() {
        // When the main screen is not running and shouldBackToMain agrees, the back destination is
        // started first, so another screen is behind this one once it finishes. finish runs in
        // either case.
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
        Statistics.endTimedEvent("结果页停留时间");
    }



    public void init() {
        //半个小时清零网络高使用标记
        if (System.currentTimeMillis() - AppPrefs.getLong("last_high_network_use_time", 0) >= 1000 * 60 * 30) {
            AppPrefs.setString("network_high_use_package_name", "");
            AppPrefs.setLong("last_high_network_use_time", 0L);
        }
        setPageTitle(R.string.page_network);

        this.networkNameView = findViewById(R.id.tv_network_name);
        this.adapter = new SpeedAdapter(this, appItems);

        this.downSpeedView = findViewById(R.id.tv_network_down);
        this.upSpeedView = findViewById(R.id.tv_network_up);
        this.downUnitView = findViewById(R.id.tv_network_down_unit);
        this.upUnitView = findViewById(R.id.tv_network_up_unit);

        this.listView = findViewById(R.id.block_list);
        this.listView.setAdapter(this.adapter);

        // The ad config is built inside this constructor call, so adRefresher stays null until the
        // statement finishes. NetworkAdView reads it only from onRefreshClicked.
        adRefresher = new NativeAdManager(
                new NetworkAdView(getWindow().getDecorView(), "",
                        "ca-app-pub-0000000000000000/0000000000",
                        0,
                        "",
                        true) );


        // 是否需要设置刷新间隔
        adRefresher.setRefreshInterval(5 * 60 * 1000L);
        adRefresher.setRefreshWhenClicked(false);
        adRefresher.refreshAD();
        loadAppList();
    }

    private void loadAppList() {
        TaskScheduler.run(new Runnable() {
            public void run() {
                // The list is fetched on a background thread. The result is handed to the UI
                // thread because the fields and views below may only be touched there.
                final ArrayList<AppSpeed> mlist = NetworkSpeedManager.instance().getShowList();

                TaskScheduler.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            appItems = mlist;
                            // Totals are reset before summing so that repeated loads do not
                            // accumulate. For example, download speeds of 100 and 250 give a
                            // download total of 350.
                            totalDownBytes=totalUpBytes=0;
                            for (AppSpeed item : appItems) {
                                totalDownBytes += item.downloadSpeed;
                                totalUpBytes += item.uploadSpeed;
                            }
                            refreshSpeedView();
                            onListDataChanged();
                        } catch (Exception e) {
                            if (!(mlist == null || appItems == null)) {
                            }
                        }
                    }
                });
            }
        });
        // This runs right away, before the background load finishes. The name the caller passed
        // under this extra stays shown until a NetworkState event overwrites it.
        networkNameView.setText(getIntent().getStringExtra("network_currnet_status"));
    }

    public void onListDataChanged() {
        // A fresh adapter is built on every call because SpeedAdapter holds the list it was given,
        // not this field. With a null list the new adapter is not attached, so the list keeps
        // showing the previous rows.
        adapter = new SpeedAdapter(this, this.appItems);
        if (appItems != null) {
            this.listView.setAdapter(this.adapter);
        }
    }

    private void refreshSpeedView() {
        // formatSizeByteToArray splits each total into a number string at index 0 and a unit
        // string at index 1. The unit gets "/s" appended because these totals are rates.
        String[] downSpeedStr = FileSizeFormatter.formatSizeByteToArray(this, this.totalDownBytes, true);
        String[] upSpeedStr = FileSizeFormatter.formatSizeByteToArray(this, this.totalUpBytes, true);
        this.downSpeedView.setText(downSpeedStr[0]);
        this.downUnitView.setText(downSpeedStr[1] + "/s");
        this.upSpeedView.setText(upSpeedStr[0]);
        this.upUnitView.setText(upSpeedStr[1] + "/s");
    }

    /**
     * Pushed data replaces the list with a shallow clone of apps, so later changes to that
     * list do not alter the rows shown. Here downloadSpeed feeds the download figure and
     * uploadSpeed feeds the upload figure.
     */
    public void onEventMainThread(NetworkSpeedEvent event) {
        Logger.logDebug("Speedxx", "OnNetworkSpeedDataUpdated: " + event.uploadSpeed + " " + event.downloadSpeed);
        this.appItems = (ArrayList) event.apps.clone();
        // The totals come straight from the event rather than being summed from its apps, so the
        // header shows whatever totals the sender computed.
        this.totalDownBytes = event.downloadSpeed;
        this.totalUpBytes = event.uploadSpeed;
        refreshSpeedView();
        onListDataChanged();
    }

    public void onEventMainThread(NetworkState state) {
        String netConStatus = state.getNetworkConnectType();
        // Only the four listed state strings change the name line. Any other type string leaves
        // the current text in place.
        switch (netConStatus) {
            case "scaning":
                networkNameView.setText(ResourceUtils.getString(R.string.scanning));
                break;
            case "connecting":  /** 正在连接 */
                networkNameView.setText(ResourceUtils.getString(R.string.connect_network));
                break;
            case "connected":
                // A connected state whose info reports no connection shows the failure text and
                // returns, skipping the type lookup.
                if (!state.getInfo().isConnected()) {
                    networkNameView.setText(ResourceUtils.getString(R.string.connect_fail_network));
                    return;
                }
                // Wi-Fi shows the network's SSID. Other types show their readable type name.
                if (state.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                    networkNameView.setText(state.getSsid());
                } else {
                    networkNameView.setText(NetworkUtils.getNetWorkTypeName(this,state.getNetworkType()));
                }
                break;
            // The string "default" is a state value, separate from the default label below. Known
            // types show their mapped name, and unknown ones show the disconnected text.
            case "default":
                if (NetworkTypeMap.typeNames.containsKey(state.getNetworkType())) {
                    networkNameView.setText(NetworkTypeMap.typeNames.get(state.getNetworkType()));
                    break;
                }
                networkNameView.setText(R.string.network_disconnect);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the text between the first and last double quote, because .* is greedy: "\"Home\""
     * gives Home. With no quotes, find fails and group throws IllegalStateException, which is
     * caught, so the input is returned unchanged. A null input is returned as null through the
     * Throwable catch.
     */
    public static String extractSSIDString(String ssid) {

        String extractedSSID = ssid;
        try {
            Pattern p = Pattern.compile("\"(.*)\"");
            Matcher m = p.matcher(extractedSSID);
            m.find();
            extractedSSID = m.group(1);
        } catch (IllegalStateException e) {
        } catch (Throwable t) {
        }
        return extractedSSID;
    }

    public class SpeedAdapter extends BaseAdapter {
        /**
         * Holds the list passed in, not a copy, so the activity replaces whole adapters instead of
         * changing this list.
         */
        private ArrayList<AppSpeed> items;

        public SpeedAdapter(Context context, ArrayList<AppSpeed> set) {
            this.items = set;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list view shows no rows instead of failing.
            return this.items != null ? this.items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Listeners are attached only when a row is first inflated. They read the row
                // position from the view tags set at the end of each bind, so a recycled row opens
                // the app it currently shows.
                convertView = LayoutInflater.from(NetworkStatusActivity.this).inflate(R.layout.layout_network_speed_item, null);
                ViewCache.get(convertView, R.id.id_netspeed_item).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AppSpeed item = (AppSpeed) getItem((Integer) v.getTag());
                        Logger.logDebug("speed", "item: " + item.name);
                        IntentUtils.showAppDetailPage(NetworkStatusActivity.this, 2, item.name, false,"App详情页-从实时网络进入");
                    }
                });
                ViewCache.get(convertView, R.id.tv_action).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AppSpeed item = (AppSpeed) getItem((Integer) v.getTag());
                        IntentUtils.showAppDetailPage(NetworkStatusActivity.this, 2, item.name, false,"App详情页-从实时网络进入");
                    }
                });
            }
            AppSpeed info = (AppSpeed) getItem(position);
            ((ImageView) ViewCache.get(convertView, R.id.id_netspeed_icon)).setImageDrawable(PackageUtil.getPackageIcon(info.name));
            ((TextView) ViewCache.get(convertView, R.id.id_netspeed_title)).setText(PackageUtil.getNameByPackage(info.name));
            ((TextView) ViewCache.get(convertView, R.id.id_netspeed_down_speed)).setText(SpeedFormatter.speedToString(info.downloadSpeed));
            ((TextView) ViewCache.get(convertView, R.id.id_netspeed_up_speed)).setText(SpeedFormatter.speedToString(info.uploadSpeed));
            // The button turns red for the package stored as the high network user, which init
            // clears after 30 minutes. Every other row gets green.
            if (info.name.equals( AppPrefs.getString("network_high_use_package_name", ""))) {
                ViewCache.get(convertView, R.id.tv_action).setBackgroundResource(R.drawable.btn_red_selector_round4dp);
            } else {
                ViewCache.get(convertView, R.id.tv_action).setBackgroundResource(R.drawable.btn_green_ff00c858_selector_round4dp);
            }
            ViewCache.get(convertView, R.id.id_netspeed_item).setTag(position);
            ViewCache.get(convertView, R.id.tv_action).setTag(position);
            return convertView;
        }
    }
    /**
     * Ad layout hooks for this screen: 16dp of horizontal padding on each side, the banner width
     * reduced by 16dp, and the bottom separator shown once an ad appears.
     */
    private class NetworkAdView extends AdViewConfig {
        public NetworkAdView(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
            super(rootView, fbKey, admobKey, admobType, unitTag, isBanner);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            NetworkStatusActivity.this.findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClicked(boolean feedBack) {
        }

        @Override
        public int getAdViewPaddingLeft() {
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdmobWidth() {
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onRefreshClicked() {
            // Forces a new ad through the manager stored in the outer activity's field.
            adRefresher.forceRefreshAD(true);
        }
    }
}
