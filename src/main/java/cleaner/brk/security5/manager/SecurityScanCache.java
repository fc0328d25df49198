/*
 * Caches two kinds of data for security scans: the installed-package list, kept for up to 30
 * minutes, and the checked Wi-Fi networks from WifiDao, keyed by BSSID. Creating the singleton
 * registers it on EventBus and as an app-close listener, and starts the first Wi-Fi load on a
 * worker thread. A package added or removed event drops the package cache, and a removal also
 * deletes the stored problems for that package. notifyWifiInfoChanged reloads the Wi-Fi set, and
 * onAppClose unregisters from EventBus.
 */
package cleaner.brk.security5.manager;

import android.content.pm.PackageInfo;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.events.PackageAddedEvent;
import cleaner.brk.security5.model.events.PackageRemovedEvent;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.model.pojo.CheckedWifi;
import cleaner.brk.security5.model.repo.SecurityProblemDao;
import cleaner.brk.security5.model.repo.WifiDao;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.LocalAppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityScanCache implements ApplicationEx.AppCloseListener {

    private static SecurityScanCache instance = null;
    
    /**
     * Guarded by the class lock in both getPackageListToScan and clearPackageCache. A null list
     * forces a fresh load on the next request.
     */
    private ArrayList<PackageInfo> packageListCache;
    private long packageListCacheTime;

    /**
     * Guarded by synchronizing on the map itself. reloadCheckedWifi clears and refills it as one
     * locked step.
     */
    private Map<String, CheckedWifi> checkedWifiMap = new HashMap<>();
    
    
    /**
     * Because the first Wi-Fi load runs in the background, isCheckedWifi returns false for every
     * BSSID until it completes.
     */
    private SecurityScanCache() {
     EventBus.getDefault().register(this);
     ApplicationEx.getInstance().addListener(this);
     TaskScheduler.run(new Runnable() {

        @Override
        public void run() {
            reloadCheckedWifi();
        }
    });
    }
    
    public static SecurityScanCache getInstance() {
        if (instance == null) {
            synchronized (SecurityScanCache.class) {
                if (instance == null) {
                    instance = new SecurityScanCache();
                }
            }
        }
        return instance;
    }
    
    public void notifyWifiInfoChanged() {
        TaskScheduler.run(new Runnable() {

            @Override
            public void run() {
                reloadCheckedWifi();
            }
        });
    }

    public boolean isCheckedWifi(String bssid) {
        boolean contains = false;
        synchronized (checkedWifiMap) {
            contains = checkedWifiMap.containsKey(bssid);
        }
        return contains;
    }

    /**
     * Reloads when there is no cache, when cacheEnable is false, or when the cache is 1800000 ms
     * (30 minutes) old or more. A list built at minute 0 is reused through minute 29 and rebuilt
     * at minute 30.
     */
    public ArrayList<PackageInfo> getPackageListToScan(boolean cacheEnable) {
        synchronized (SecurityScanCache.class) {
            if (packageListCache == null || cacheEnable == false
                    || System.currentTimeMillis() - packageListCacheTime >= 1800000L) {
                packageListCache = (ArrayList<PackageInfo>)
                        LocalAppUtils.getLocalAppsPkgInfo(ApplicationEx.getInstance());
                packageListCacheTime = System.currentTimeMillis();
            }
           
            // ArrayList.clone is shallow. Callers may add, remove or reorder entries without
            // changing the cache, but they share the PackageInfo objects.
            return (ArrayList<PackageInfo>) packageListCache.clone();
        }
    }

    private void clearPackageCache() {
        synchronized (SecurityScanCache.class) {
            packageListCache = null;
            packageListCacheTime = 0L;
        }
    }

    private void removeProblemsForPackage(String packageName) {
        SecurityProblemInfo spi = new SecurityProblemInfo();
        spi.packageName = packageName;
        SecurityProblemDao.removeProblemInfo(spi, false);
    }

    private void reloadCheckedWifi() {
        // The DAO is read outside the lock, so isCheckedWifi only waits for the clear-and-fill
        // step. A BSSID listed twice keeps its later entry.
        List<CheckedWifi> checkedWifiList = WifiDao.getCheckedWifiList();
        synchronized (checkedWifiMap) {
            checkedWifiMap.clear();
            for (CheckedWifi wifiInfo : checkedWifiList) {
                checkedWifiMap.put(wifiInfo.bssid, wifiInfo);
            }
        }
    }

    @Override
    public void onAppClose() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * onEventAsync runs on an EventBus background thread, which is why clearPackageCache takes the
     * same class lock as the reader.
     */
    public void onEventAsync(PackageAddedEvent event) {
        clearPackageCache();
    }

    /**
     * A PackageRemovedEvent carries a package name. The package cache is dropped and the stored
     * security problems for that package are removed.
     */
    public void onEventAsync(PackageRemovedEvent event) {
        clearPackageCache();
        removeProblemsForPackage(event.packageName);
    }


}
