/*
 * Background task that fills the shared packageInfos list with the packages to scan, turns each
 * one into an entry of scanResults through virusScanner.populatePkgInfo, and then calls
 * UploadScanResultManager.notifyScanReady. Both lists are changed while holding the packageInfos
 * lock; notifyScanReady runs after the lock is released.
 */
package cleaner.brk.security5.manager;

import android.content.pm.PackageInfo;

import cleaner.brk.security5.stats.Logger;

/**
 * 加载待扫描应用的包信息
 */
final class AppInfoLoader implements Runnable {
    @Override
    public void run() {
        synchronized (UploadScanResultManager.packageInfos) {
            Logger.logDebug("UploadScanResultManager", "start load app info");
            UploadScanResultManager.packageInfos.addAll(SecurityScanCache.getInstance().getPackageListToScan(true));
            UploadScanResultManager.scanResults.clear();
            for (PackageInfo pkg:UploadScanResultManager.packageInfos) {
                if (pkg == null || pkg.applicationInfo == null)
                    continue;
                // A package whose entry cannot be built is skipped without logging, so scanResults
                // can end up shorter than packageInfos.
                try {
                    com.c.a.b.f res = UploadScanResultManager.virusScanner.populatePkgInfo(pkg.packageName,pkg.applicationInfo.publicSourceDir);
                    UploadScanResultManager.scanResults.add(res);
                }catch (Exception e) {
                }
            }

            Logger.logDebug("UploadScanResultManager", "end load app info");

        }
        UploadScanResultManager.notifyScanReady();

    }

}
