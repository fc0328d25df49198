/*
 * Checks installed packages for virus and malware findings through calls on the scanner field. It
 * checks a local cache first, then the cloud for packages the cache reports as -1. The constructor
 * starts a background loader that fills packages and appInfos under the packages lock. run() waits
 * on a latch and then on that lock before reading appInfos. Findings set the shared safe flag and
 * fill problems, which getResponseResult() returns at states 3 and 4, and a ScanFinishedEvent is
 * posted whenever run() ends.
 */
package cleaner.brk.security5.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.manager.SecurityScanCache;
import cleaner.brk.security5.manager.UploadScanResultManager;
import cleaner.brk.security5.model.events.ScanFinishedEvent;
import cleaner.brk.security5.model.pojo.ScanActionResult;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.NetworkUtils;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScanTypeUtils;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class VirusScanAction extends ScanActionTask {

    private Context appContext = ApplicationEx.getInstance();

    private boolean safe = true;

    private List<SecurityProblemInfo> problems = new ArrayList<>();

    private com.c.a.a.a_2 scanner;

    /**
     * Built by the loader from packages. run() pairs the i-th entry here with the i-th cacheCheck
     * result.
     */
    private List<com.c.a.b.f> appInfos = new ArrayList<>();

    private List<PackageInfo> packages = new ArrayList<>();

    /**
     * Counted down as the loader's first step inside the lock, so once await returns the loader
     * already holds the monitor on packages.
     */
    private CountDownLatch loaderStarted = new CountDownLatch(1);

    /**
     * Tested with ScanTypeUtils.typeMatch against 4 and 32, which decides which findings count and
     * which messages are shown.
     */
    private int scanType;


    public VirusScanAction(ScanActionListener listener, int type){
        super(listener);
        String android_id = Settings.Secure.getString(
                ApplicationEx.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        UploadScanResultManager.getInstance();
        this.scanType = type;

        scanner = new com.c.a.a.a_2.a_3().
                setContext(ApplicationEx.getInstance()).setRegion(com.c.a.b.g.INTL).
                setConnectionTimeout(3000).setSocketTimeout(5000).
                setToken("YOUR_SCAN_SERVICE_TOKEN").setDeviceId(android_id).setVerbose(1).
                build();

        // The cast truncates first: random in [10, 15) becomes 10 to 14, so the minimum run time
        // is 10000 to 14000 ms in whole seconds.
        minDurationMillis = (long)(Math.random() * 5 + 10) * 1000;
        actionType = ScanActionType.ACTION_VIRUS;
        timeoutMillis = 60 * 1000;
        Logger.d("VirusSecurityScanAction", "min_running_time:" + minDurationMillis);

        // The loader takes the lock on packages while it fills both lists, and run() waits on that
        // same monitor once the loader has it.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                synchronized (packages) {
                    loaderStarted.countDown();
                    Logger.d("VirusSecurityScanAction", "start load app info");
                    packages.addAll(SecurityScanCache.getInstance().getPackageListToScan(true));
                    appInfos.clear();
                    for (PackageInfo info : packages) {
                        // Packages without applicationInfo are skipped, and a package whose
                        // populatePkgInfo call throws is left out of appInfos without logging.
                        if(info != null && info.applicationInfo != null) {
                            try {
                                com.c.a.b.f packageInfo = scanner.populatePkgInfo(info.packageName, info.applicationInfo.publicSourceDir);
                                appInfos.add(packageInfo);
                            } catch (Exception e) {
                            }
                        }
                    }
                    Logger.d("VirusSecurityScanAction", "end load app info");
                }
            }
        });
    }

    @Override
    protected ScanActionResult getResponseResult() {
        ScanActionResult result = new ScanActionResult();
        switch (state){
            case 1:
                // typeMatch(scanType, 4) picks the virus strings; otherwise the malware strings
                // are used.
                result.message = ResourceUtils.getString(ScanTypeUtils.typeMatch(scanType, 4)? R.string.virus_scan_start: R.string.malware_scan_start);
                break;
            case 2:
                result.message = ResourceUtils.getString(ScanTypeUtils.typeMatch(scanType, 4)? R.string.virus_scan_start: R.string.malware_scan_start);
                break;
            case 3:
            // Only these states carry safe and the problems list. States 1 and 2 set just a
            // message, and any other state returns a result with no message set.
            case 4:
                result.message = ResourceUtils.getString(ScanTypeUtils.typeMatch(scanType, 4)? R.string.virus_scan_finish: R.string.malware_scan_finish);
                result.safe = safe;
                result.payload = problems;
                break;
        }
        return result;
    }

    @Override
    public void run() {
        try {
            responseStart();
            responseUpdated();
            // Returning here still passes through finally, so a cancelled scan reports finish and
            // posts ScanFinishedEvent with whatever appInfos holds.
            if(cancelled.get()){
                return;
            }
            // blocks while the constructor's loader still holds the app list
            loaderStarted.await();
            // The empty block only acquires and releases the monitor, so it returns once the
            // loader leaves its synchronized section and appInfos is complete. Without the latch
            // above, run() could take the lock before the loader and read empty lists.
            synchronized (packages){

            }
            // When state is already 4 the whole scan is skipped, but finally still runs.
            if(state != 4) {
                Logger.d("VirusSecurityScanAction", "start parse local");
                com.c.a.a.f results;
                results = scanner.cacheCheck(appInfos);


                List<com.c.a.b.f> onCloudInfos = new ArrayList<>();
                for(int i = 0; i < results.getList().size(); i++) {
                    com.antivirus.sdk.bean.AppScanResult result = results.getList().get(i);
                    // Example: a score of 9 adds a problem with arguments 100, 0, but only when
                    // type 4 is set. A score of 7 adds one with 200, 5 when type 4 or 32 is set. A
                    // score of -1 queues the package for the cloud, and other scores add nothing.
                    if(result.getScore() >= 8){
                        if(ScanTypeUtils.typeMatch(scanType, 4)) {
                            safe = false;
                            problems.add(SecurityProblemInfo.createFromAppInfo(result, 100, 0));
                        }
                    } else
                        if(result.getScore() == 7){
                            if(ScanTypeUtils.typeMatch(scanType, 4)
                                            || ScanTypeUtils.typeMatch(scanType, 32)) {
                                safe = false;
                                problems.add(SecurityProblemInfo.createFromAppInfo(result, 200, 5));
                            }
                        }else
                            if(result.getScore() == -1) {
                                // not known to the local cache, ask the cloud
                                onCloudInfos.add(appInfos.get(i));
                            }
                }
                Logger.d("VirusSecurityScanAction", "parse cache finish: " + results.getList().size() + "-" + onCloudInfos.size());
                Logger.d("VirusSecurityScanAction", "scan from cloud begin: " + onCloudInfos.size());
                // The cloud call happens only when some package got -1 and the device is
                // connected; otherwise those packages stay unclassified.
                if(!onCloudInfos.isEmpty() && NetworkUtils.isConnected(appContext)) {
                    results = scanner.cloudScan(onCloudInfos);
                    // A failed cloud response is dropped without touching safe or problems.
                    if(results.isSuccess()) {
                        for(int i = 0; i < results.getList().size(); i++) {
                            com.antivirus.sdk.bean.AppScanResult result = results.getList().get(i);
                            if(result.getScore() >= 8){
                                if(ScanTypeUtils.typeMatch(scanType, 4)) {
                                    safe = false;
                                    problems.add(SecurityProblemInfo.createFromAppInfo(result, 100, 0));
                                }
                            } else
                                if(result.getScore() == 7){
                                    if(ScanTypeUtils.typeMatch(scanType, 4)
                                                    || ScanTypeUtils.typeMatch(scanType, 32)) {
                                        safe = false;
                                        problems.add(SecurityProblemInfo.createFromAppInfo(result, 200, 5));
                                    }
                                }else
                                    if(result.getScore() == -1) {
                                    Logger.d("VirusSecurityScanAction", "scan from cloud result -1: " + result.getPackageName());
                                }
                        }
                    }
                }

                Logger.d("VirusSecurityScanAction", "scan from cloud end");
                Logger.d("VirusSecurityScanAction", "scan end: " + problems.size());
            }
        } catch (Exception e) {
            // Any failure, including an interrupted await, is logged, and findings gathered so far
            // are kept.
            Logger.error(e);
        }finally {
            responseFinish();
            // Posted after responseFinish on every exit path, carrying appInfos and the scanner
            // itself.
            EventBus.getDefault().post(new ScanFinishedEvent(scanType, appInfos, scanner));
        }
    }
}
