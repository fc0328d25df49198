/*
 * Scans for two app lists in the background and hands each result to a BoostResultListener: apps
 * that memory cleaning can close, and privacy apps that are not yet locked. Each list is cached in
 * a field. The boost list is reused for up to thirty minutes, and the locker list until a caller
 * asks for an update. Listeners get a shallow copy made by clone, so they cannot change the cached
 * list. A fresh result is delivered on the UI thread, a cached one on the caller's thread.
 */
package cleaner.brk.security5.manager;

import android.content.Context;
import android.content.pm.PackageInfo;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.pojo.ItemState;
import cleaner.brk.security5.model.repo.LockerAppDao;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.AppConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppLockerManager {

    private Context appContext;
    private static AppLockerManager instance = null;
    private ArrayList<String> lockerApps = null;
    /**
     * The refresh and every read of this list for a listener lock on the list itself.
     */
    private ArrayList<ItemState> boostCandidates = new ArrayList<>();
    private int count = 0;
    /**
     * Wall-clock milliseconds of the last boost refresh, written while holding the lock on the
     * candidate list.
     */
    private long lastUpdateTime;

    public AppLockerManager() {
        appContext = ApplicationEx.getInstance();
    }

    public static AppLockerManager getInstance() {

        if (instance == null) {
            synchronized (AppLockerManager.class) {
                if (instance == null) {
                    instance = new AppLockerManager();
                }
            }
        }
        return instance;
    }

    public void getShouldBoostAppList(boolean needUpdate, final BoostResultListener listener) {
        // The cache is used only when no update is asked, the list is non-empty and at most
        // 1,800,000 ms (30 minutes) have passed. Refreshed at time t, a call at t plus 20 minutes
        // is served from the cache and one at t plus 31 minutes rescans. An empty list always
        // triggers a rescan.
        if (!needUpdate && boostCandidates.size() != 0 && (System.currentTimeMillis() - lastUpdateTime <= 30 * 60 * 1000)) {
            if (listener != null)
                synchronized (boostCandidates) {
                    listener.OnResultListener(boostCandidates.clone());
                }
            return;
        }

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // The scan runs on the scheduler's background thread before the lock is taken, so
                // readers are not blocked while scanning.
                ArrayList<ItemState> result =
                        MemoryCleanManager.getInstance().getCanCleanList(true, true);
                synchronized (boostCandidates) {
                    boostCandidates.clear();
                    boostCandidates.addAll(result);
                    lastUpdateTime = System.currentTimeMillis();

                    if (listener != null) {
                        // The copy is made under a new lock on the UI thread, so it shows the list
                        // as it is at delivery, which may already be a later refresh.
                        TaskScheduler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (boostCandidates) {
                                    listener.OnResultListener(boostCandidates.clone());
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    public void getShouldAppLockerList(boolean needUpdate, final BoostResultListener listener) {
        // Without an update request, the list of an earlier scan is returned without rescanning.
        if (!needUpdate && lockerApps != null) {
            if (listener != null)
                listener.OnResultListener(lockerApps.clone());
            return;
        }

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // The field is replaced by an empty list before scanning, so getmLockerApps
                // returns an empty or partly built list while a scan runs.
                lockerApps = new ArrayList<>();
                List<String> privacy = new ArrayList<String>();
                Set<String> filterSet = new HashSet<>();
                List<PackageInfo> packages = PackageInfoManager.getInstance().getPackageInfoList(false);
                List<String> lockedApps = LockerAppDao.getLockerAppList();
                for (int i = 0; i < packages.size(); i++) {
                    PackageInfo packageInfo = packages.get(i);
                    String name = packageInfo.packageName;
                    // A package qualifies only if it has a launcher intent, is not this app, is
                    // not already locked, is not one of the four listed system packages and has
                    // not been seen earlier in this scan.
                    if (appContext.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null
                            && !packageInfo.packageName.equals(appContext.getPackageName())
                            && !lockedApps.contains(name)
                            && !name.equals("com.android.systemui")
                            && !name.equals("com.android.dialer")
                            && !name.equals("com.android.settings")
                            && !name.equals("com.android.packageinstaller")
                            && !filterSet.contains(name)) {
                        if (AppConstants.PRIVACY_APP_PACKAGES.contains(name)) {
                            // only apps from the privacy list are suggested for locking
                            privacy.add(name);
                        }

                        // The name is marked as seen even when it is not a privacy app, so a
                        // package that appears twice in the list is checked only once.
                        filterSet.add(name);
                    }
                }

                // The result keeps the order of the installed package list.
                lockerApps.addAll(privacy);

                if (listener != null) {
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.OnResultListener(lockerApps.clone());
                        }
                    });
                }
            }
        });

    }


    /**
     * The result is typed as Object. The boost call passes an ArrayList of ItemState and the
     * locker call an ArrayList of String, so callers must cast.
     */
    public interface BoostResultListener {
        void OnResultListener(Object result);
    }

    /**
     * Returns the live cached list, not a copy, and null before the first locker scan has started.
     */
    public List<String> getmLockerApps() {

        return lockerApps;
    }

}
