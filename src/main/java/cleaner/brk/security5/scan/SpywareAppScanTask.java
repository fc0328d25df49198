/*
 * Checks installed packages through the scanner's LegitScan and reports through the ScanActionTask
 * callbacks. When simulated, it only runs start, update and finish with no scan. For a real scan,
 * the constructor starts loading the package list on another thread, and run waits for that loader
 * before reading the list. The finish result carries allLegit as its safe flag and the problems
 * list as payload.
 */
package cleaner.brk.security5.scan;

import android.content.Context;
import android.content.pm.PackageInfo;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.manager.SecurityScanCache;
import cleaner.brk.security5.model.pojo.ScanActionResult;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SpywareAppScanTask extends ScanActionTask {

    private Context appContext = ApplicationEx.getInstance();

    /**
     * Cleared when any LegitScan entry is not GOOD; it stays true if the scan throws or is
     * skipped.
     */
    private boolean allLegit = true;

    private ArrayList<SecurityProblemInfo> problems = new ArrayList<>();

    private List<com.c.a.b.f> populatedPackages = new ArrayList<>();
    private List<PackageInfo> packageInfos = new ArrayList<>();
    /**
     * Counted down by the loader once it holds the packageInfos monitor, so run cannot lock the
     * list before the loader has begun filling it.
     */
    private CountDownLatch loaderStarted = new CountDownLatch(1);

    private com.c.a.a.a_2 scanner;

    private boolean simulated;

    public SpywareAppScanTask(ScanActionListener listener, boolean simulated) {
        super(listener);
        // The cast truncates before multiplying, so this is 3000 or 4000 ms when simulated and
        // 15000 or 16000 ms otherwise.
        minDurationMillis = (long) ((simulated ? 3 : 15) + 2 * Math.random()) * 1000;
        timeoutMillis = simulated ? 10 * 1000 : 60 * 1000;
        actionType = ScanActionType.ACTION_SPITE_APP;
        this.simulated = simulated;
        scanner = new com.c.a.a.a_2.a_3()
                .setContext(ApplicationEx.getInstance())
                .setRegion(com.c.a.b.g.INTL)
                .setConnectionTimeout(3000)
                .setSocketTimeout(5000)
                .setToken("1111")
                .setDeviceId("f6f6c36c707gc25g")
                .setVerbose(1)
                .build();
        if (!this.simulated) {
            // The package list is filled on another thread. Both this writer and run hold its
            // monitor, and run waits until the writer has it.
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    synchronized (packageInfos) {
                        loaderStarted.countDown();
                        packageInfos.addAll(SecurityScanCache.getInstance().getPackageListToScan(true));
                    }
                }
            });
        }
    }

    @Override
    protected ScanActionResult getResponseResult() {
        ScanActionResult result = new ScanActionResult();
        // States 1 and 2 give only the start message; 3 and 4 also attach the outcome.
        switch (state) {
            case 1:
            case 2:
                result.message = ResourceUtils.getString(R.string.sham_app_check_start);
                break;
            case 3:
            case 4:
                result.message = ResourceUtils.getString(R.string.sham_app_check_finish);
                result.safe = allLegit;
                result.payload = problems;
                break;
        }
        return result;
    }

    @Override
    public void run() {

        if (simulated) {
            responseStart();
            responseUpdated();
            responseFinish();
            return;
        }

        try {
            responseStart();
            responseUpdated();

            // Blocks until the loader has taken the lock; the synchronized block below then waits
            // for the loader to finish filling the list.
            loaderStarted.await();
            synchronized (packageInfos) {
                populatedPackages.clear();
                for (PackageInfo packageInfo : packageInfos) {
                    // Entries without application info give no source path and are skipped.
                    if (packageInfo == null || packageInfo.applicationInfo == null) {
                        continue;
                    }

                    com.c.a.b.f pkgInfo = scanner.populatePkgInfo(packageInfo.packageName, packageInfo.applicationInfo.publicSourceDir);
                    populatedPackages.add(pkgInfo);
                }
            }

            com.c.a.a.c_2 result = scanner.LegitScan(populatedPackages);

            // A timeout during the scan has already reported an error, so nothing more is sent;
            // the finally block's responseFinish is also ignored in state 4.
            if (state == 4) {
                return;
            }

            // The cancelled path finishes without reading the results, leaving allLegit true.
            if (cancelled.get()) {
                responseFinish();
                return;
            }

            for (com.c.a.b.c_2 legitResult : result.getAppLegitList()) {
                if (legitResult.getLegitState() != com.antivirus.sdk.bean.LegitState.GOOD) {
                    allLegit = false;
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            responseFinish();
        }
    }
}
