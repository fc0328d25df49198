/*
 * Holds server-driven switches, the rating prompt, the ad placements and the refresh interval, in
 * one process-wide instance. On first use it applies the configuration JSON cached through
 * ServerConfigDao, or asks the server when nothing is cached. A successful server response is
 * applied, timestamped in AppPrefs and saved as the new cached copy, and each applied
 * configuration posts a ConfigUpdatedEvent. Flags are AtomicBooleans and the language list has its
 * own lock because applyConfig can run inside a task handed to TaskScheduler.run.
 */
package cleaner.brk.security5.manager;

import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.model.repo.ServerConfigDao;
import cleaner.brk.security5.model.events.ConfigUpdatedEvent;
import cleaner.brk.security5.model.pojo.ServerConfigInfo;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.JsonUtils;
import cleaner.brk.security5.util.ServerConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {
    private static ServerConfig instance = null;
    /**
     * Default is 2 hours, 7,200,000 ms; applyConfig replaces it with update_interval hours when
     * that value is positive.
     */
    private long updateInterval = 2 * 60 * 60 * 1000;
    /**
     * A key missing from a parsed configuration sets its flag to the same value it starts with,
     * except googleRateEnable, which stays as is when google_play_rate is absent.
     */
    private AtomicBoolean googleRateEnable = new AtomicBoolean(true);
    private AtomicBoolean chargingPageScreenOnRefresh = new AtomicBoolean(false);

    // 是否开启闪屏的广告展示
    private AtomicBoolean splashAdEnable = new AtomicBoolean(true);
    // 功能卡片的广告
    private AtomicBoolean featureCardAdEnable = new AtomicBoolean(true);
    // 清理页面的广告
    private AtomicBoolean mainCleanAdEnable = new AtomicBoolean(true);
    // 加速页面的广告
    private AtomicBoolean mainBoostAdEnable = new AtomicBoolean(true);
    // 安全页面的广告
    private AtomicBoolean mainSecurityAdEnable = new AtomicBoolean(true);

    /**
     * Guarded by synchronizing on the list itself, both when it is rebuilt and when it is copied.
     */
    private ArrayList<String> googleRateLanguages = new ArrayList<String>();

    /**
     * Runs loadConfig in the constructor, so the first getInstance call reads the database cache
     * on the caller's thread.
     */
    private ServerConfig() {
        loadConfig();
    }

    /**
     * The class lock makes sure only one instance is built; later calls return it without locking.
     */
    public static ServerConfig getInstance() {
        if (instance == null) {
            synchronized (ServerConfig.class) {
                if (instance == null) {
                    instance = new ServerConfig();
                }
            }
        }
        return instance;
    }


    public List<String> getGoogleRateLanguageList() {
        synchronized (googleRateLanguages) {
            // Returns a shallow copy, so callers can iterate while applyConfig rebuilds the list.
            return (List<String>) googleRateLanguages.clone();
        }
    }

    public boolean isGoogleRateEnable() {
        return googleRateEnable.get();
    }

    public boolean isFeatureCardAdEnable() {
        return featureCardAdEnable.get();
    }

    public boolean isSplashAdEnable() {
        return splashAdEnable.get();
    }

    public boolean isMainCleanAdEnable() {
        return mainCleanAdEnable.get();
    }

    public boolean isMainBoostAdEnable() {
        return mainBoostAdEnable.get();
    }

    public boolean isMainSecurityAdEnable() {
        return mainSecurityAdEnable.get();
    }

    public void tryRefreshServerConfig() {
        refreshConfigFromServer();
    }

    private void loadConfig() {
        List<ServerConfigInfo> configs = ServerConfigDao.getConfiguration();
        // Only the first cached row is applied, and with a cache present the server is not
        // contacted here even if the interval has passed.
        if (configs != null && configs.size() != 0) {
            applyConfig(configs.get(0).dataJson);
        } else {
            refreshConfigFromServer();
        }
    }

    private void refreshConfigFromServer() {
        long now = System.currentTimeMillis();
        long lastUpdate = AppPrefs.getLong("config_update_last_time", 0L);
        // With lastUpdate defaulting to 0 the first request always passes; after that, an update
        // at 10:00 with the 2-hour interval blocks requests until 12:00. A failed request stores
        // no time, so the next call tries again.
        if (now - lastUpdate  >= updateInterval) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    ServerConfigUtil.sendUpdateRequestPost(new ServerConfigUtil.ConfigListener() {
                        @Override
                        public void onDataUpdated(boolean isFailure, String data) {
                            if(isFailure){
                                Logger.logDebug("ServerConfigManager","getConfigFromServer fail");
                            }else{
                                Logger.logDebug("ServerConfigManager","getConfigFromServer Suc");
                                applyConfig(data);
                                AppPrefs.setLong("config_update_last_time", System.currentTimeMillis());
                                ServerConfigDao.removeConfigurationInfo();
                                ServerConfigDao.saveConfiguration(data);
                            }
                        }
                    });

                }
            });
        }
    }

    private void applyConfig(String data) {
        try {
            JSONObject o = new JSONObject(data);
            // A missing data object throws here, which skips every setting and the event.
            JSONObject dataObject = o.getJSONObject("data");
            JSONObject rate = JsonUtils.getJSONObject(dataObject, "google_play_rate", null);
            if (rate != null) {
                JSONArray lang = JsonUtils.getJSONArray(rate, "lang", new JSONArray());
                synchronized (googleRateLanguages) {
                    googleRateLanguages.clear();
                    for (int i = 0; i< lang.length(); i++) {
                        googleRateLanguages.add(lang.getString(i));
                    }
                }
                googleRateEnable.set(JsonUtils.getInt(rate, "enable", 1) == 1);
            }
            // Hours, default 2; a value of 6 gives 6 * 60 * 60 * 1000 = 21,600,000 ms, computed in
            // long through 60L. Zero or negative keeps the previous interval.
            int interval = JsonUtils.getInt(dataObject, "update_interval", 2);
            if (interval > 0) {
                this.updateInterval = interval * 60L * 60 * 1000;
            }
            // 是否开启充电页面每次开屏的刷新
            chargingPageScreenOnRefresh.set(JsonUtils.getInt(dataObject, "charging_page_screen_on_refresh", 0) == 1);
            // 是否开启闪屏的广告展示
            splashAdEnable.set(JsonUtils.getInt(dataObject, "splash_page_advertisement", 1) == 1);
            // 功能卡片的广告
            featureCardAdEnable.set(JsonUtils.getInt(dataObject, "feature_card_ad", 1) == 1);
            // 清理页面的广告
            mainCleanAdEnable.set(JsonUtils.getInt(dataObject, "main_clean_ad", 1) == 1);
            // 加速页面的广告
            mainBoostAdEnable.set(JsonUtils.getInt(dataObject, "main_boost_ad", 1) == 1);
            // 安全页面的广告
            mainSecurityAdEnable.set(JsonUtils.getInt(dataObject, "main_security_ad", 1) == 1);

            // Posted only after every field is set, and not when parsing throws.
            EventBus.getDefault().post(new ConfigUpdatedEvent());
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

}
