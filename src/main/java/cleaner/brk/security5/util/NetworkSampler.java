/*
 * Each timer tick builds one snapshot holding the device-wide rx/tx totals. It also holds an entry
 * for each installed app that requests INTERNET and has a positive count. The snapshot then goes
 * to the listeners on the timer thread while the lock is held. start and stop flip the running
 * flag, and stop also clears every listener. Per-app counts come from TrafficStats when the OS
 * check fails or the package is this app, and from /proc/uid_stat otherwise. setSamplePeriod
 * reschedules the timer only while running.
 */
package cleaner.brk.security5.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.callback.DataUpdateCallback;
import cleaner.brk.security5.model.pojo.AppTraffic;
import cleaner.brk.security5.model.pojo.TrafficSnapshot;
import cleaner.brk.security5.stats.CallerInfo;
import cleaner.brk.security5.stats.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Samples per-app received and sent byte counts on a Timer thread every samplePeriod ms and hands
 * each TrafficSnapshot to the registered listeners.
 */
public class NetworkSampler {
    /**
     * Resolved once when the class loads, so ApplicationEx must already have an instance before
     * NetworkSampler is first touched.
     */
    private static Context appContext = ApplicationEx.getInstance().getApplicationContext();

    // callback
    private ArrayList<DataUpdateCallback> listeners = new ArrayList<DataUpdateCallback>();
    /**
     * Guards listeners. notifyListeners holds it while calling each callback, so a slow callback
     * also blocks addListener, removeListener and stop.
     */
    private Object lock = new Object();

    // timer
    private Timer timer;

    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * 3000 ms. It is both the timer interval and the duration stamped on every snapshot.
     */
    private long samplePeriod = 2000 + 1000;
    private String name = "network_sampler";
    /**
     * Fixed in the constructor. When true, other apps' counts are read from /proc/uid_stat instead
     * of TrafficStats.
     */
    private boolean securityPatched = false;

    /**
     * Lets useTrafficStats send this app's own uid to TrafficStats even when securityPatched is
     * true.
     */
    private String ownPackageName = "";

    public NetworkSampler(String name) {
        this.name = name;
        securityPatched = checkSecurityPatch();
        ownPackageName = ApplicationEx.getInstance().getPackageName();
    }

    private void notifyListeners(TrafficSnapshot stats) {
        synchronized (lock) {
            for (DataUpdateCallback listener : listeners) {
                listener.updateData(stats);
            }
        }
    }

    /**
     * On API 17 and above, a package counts only if FLAG_INSTALLED is set. Below that, every
     * listed package counts.
     */
    private boolean isCountable(PackageInfo appInfo)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return true;
        }
        else {
            return (appInfo.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) > 0;
        }
    }

    private boolean checkSecurityPatch() {
        boolean isSecurityPatch = false;

        String release = Build.VERSION.RELEASE;
        // True for release string "6.0.1" or any SDK level above M (23). SDK 23 with any other
        // release string stays false.
        if (release.equals("6.0.1") || Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Logger.d("sample", "isSecurityPatchVersion !");
            isSecurityPatch = true;
        }

        return isSecurityPatch;
    }

    /**
     * Returns the first line of /proc/uid_stat/<uid>/tcp_rcv as a long. The result is 0 when the
     * directory is missing, the uid has no entry or the file is empty. The finally's return
     * overrides the early return 0, but value is still "0" at that point, so the result is the
     * same.
     */
    private long readUidRxFromProc(int uid)
    {
        String value = "0";
        try
        {
            File uidTcpRx;
            File uidFile;

            File procUidStat = new File("/proc/uid_stat/");
            String[] uidStatList = procUidStat.list();

            if (uidStatList != null && Arrays.asList(uidStatList).contains(String.valueOf(uid))) {
                uidFile = new File("/proc/uid_stat/" + String.valueOf(uid));
                uidTcpRx = new File(uidFile, "tcp_rcv");

                BufferedReader brRead = new BufferedReader(new FileReader(uidTcpRx));
                String readLine = brRead.readLine();
                if (readLine != null) {
                    value = readLine;
                    brRead.close();
                } else {
                    value = "0";
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            return Long.valueOf(value);
        }
    }

    /**
     * Same as readUidRxFromProc but reads tcp_snd. It also yields 0 for a missing directory, a
     * missing uid entry or an empty file.
     */
    private long readUidTxFromProc(int uid)
    {
        String value = "0";
        try
        {
            File uidTcpTx;
            File uidFile;

            File procUidStat = new File("/proc/uid_stat/");
            String[] uidStatList = procUidStat.list();

            if (uidStatList != null && Arrays.asList(uidStatList).contains(String.valueOf(uid))) {
                uidFile = new File("/proc/uid_stat/" + String.valueOf(uid));
                uidTcpTx = new File(uidFile, "tcp_snd");

                BufferedReader brTrx = new BufferedReader(new FileReader(uidTcpTx));
                String readLine = brTrx.readLine();
                if (readLine != null) {
                    value = readLine;
                    brTrx.close();
                } else {
                    value = "0";
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            return Long.valueOf(value);
        }
    }

    /**
     * && binds tighter than ||, so this reads (own name non-empty and equal to pkgName) ||
     * !securityPatched. With securityPatched false, every package uses TrafficStats.
     */
    private boolean useTrafficStats(String pkgName) {
        boolean useTrafficStats = false;
        if (!TextUtils.isEmpty(ownPackageName) && ownPackageName.equals(pkgName)
                || (!securityPatched)) {
            // use TrafficStats
            useTrafficStats = true;
        }
        return useTrafficStats;
    }

    private long rxBytesForUid(int uid, String pkgName) {
        return useTrafficStats(pkgName) ? TrafficStats.getUidRxBytes(uid) : readUidRxFromProc(uid);
    }

    private long txBytesForUid(int uid, String pkgName) {
        return useTrafficStats(pkgName) ? TrafficStats.getUidTxBytes(uid) : readUidTxFromProc(uid);
    }

    private void sampleTraffic() {
        TrafficSnapshot stats = new TrafficSnapshot();
        stats.setDuration(samplePeriod);
        // Device-wide totals are stored even if the package list below cannot be fetched.
        stats.setTotalBytes(TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes());
        PackageManager pm = appContext.getPackageManager();
        List<PackageInfo> packageInfos = new ArrayList<PackageInfo>();

        try
        {
            // GET_PERMISSIONS is what fills requestedPermissions for the INTERNET check below. If
            // this throws, packageInfos stays empty and the finally still delivers a snapshot
            // carrying only the totals.
            packageInfos = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        }
        catch (Exception e)
        {
            Logger.d("sample", CallerInfo.getFileLineMethod(1) + e.getMessage());
        }
        finally
        {
            for (PackageInfo packageInfo : packageInfos)
            {
                if (!isCountable(packageInfo))
                {
                    continue;
                }

                String[] permissions = packageInfo.requestedPermissions;
                boolean hasInternetPermission = false;

                if (permissions != null && permissions.length > 0)
                {
                    for (String perm : permissions)
                    {
                        if (Manifest.permission.INTERNET.equals(perm))
                        {
                            hasInternetPermission = true;
                            break;
                        }
                    }
                }

                if (!hasInternetPermission)
                {
                    continue;
                }

                int pkgUid = packageInfo.applicationInfo.uid;
                String packageName = packageInfo.packageName;
                long rxBytes = rxBytesForUid(pkgUid, packageName);
                long txBytes = txBytesForUid(pkgUid, packageName);

                // Drops apps with no traffic and also negative results such as
                // TrafficStats.UNSUPPORTED (-1), unless the other direction is positive.
                if (rxBytes > 0 || txBytes > 0)
                {
                    stats.add(new AppTraffic(packageName, rxBytes, txBytes));
                }
            }

            notifyListeners(stats);
        }
    }

    /**
     * Cancels any previous Timer first, so only one timer thread samples at a time. The first
     * sample runs immediately (delay 0), then one runs every samplePeriod ms.
     */
    private void scheduleSampling() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sampleTraffic();
            }

        }, 0, samplePeriod);
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startSampling() {
        scheduleSampling();
    }

    /**
     * Clearing listeners here means anyone still interested must call addListener again after a
     * stop and restart.
     */
    private void reset() {

        cancelTimer();

        synchronized (lock) {
            if (listeners != null && !listeners.isEmpty()) {
                listeners.clear();
            }
        }
    }

    /**
     * external control
     */
    public void start() {
        // A second start while running does nothing, so no second timer is created.
        if (!running.get()) {
            startSampling();
            running.set(true);
        }
    }

    public void stop() {
        if (running.get()) {
            reset();
            running.set(false);
        }
    }

    public void addListener(DataUpdateCallback listener) {

        synchronized (lock) {
            if (listeners == null) {
                listeners = new ArrayList<DataUpdateCallback>();
            }
            listeners.add(listener);
        }
    }

    public void removeListener(DataUpdateCallback listener) {
        synchronized (lock) {
            if (listeners != null)
                listeners.remove(listener);
        }
    }

    /**
     * Called from setSamplePeriod to apply the new period by rebuilding the timer. When stopped,
     * the new period takes effect at the next start.
     */
    private void restartIfRunning() {
        if (running.get()) {
            scheduleSampling();
        }
    }

    public long getSamplePeriod() {
        return samplePeriod;
    }

    public void setSamplePeriod(long samplePeriod) {
        this.samplePeriod = samplePeriod;
        restartIfRunning();
    }
}
