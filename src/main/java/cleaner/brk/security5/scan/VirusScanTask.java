/*
 * Scans the single package named at construction. The scanner's cacheCheck scores it locally, and
 * any package with score -1 is passed to cloudScan. Progress goes through the ScanActionTask
 * callbacks, and the finish result carries the safe flag and the problems found. The package info
 * is looked up in the constructor, so when the lookup fails the list stays empty.
 */
package cleaner.brk.security5.scan;

import android.content.pm.PackageInfo;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.pojo.ScanActionResult;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class VirusScanTask extends ScanActionTask {

    /**
     * Cleared when any score is 7 or higher, or when run throws.
     */
    private boolean safe = true;
    private List<SecurityProblemInfo> problems = new ArrayList<>();
    private List<com.c.a.b.f> populatedPackages = new ArrayList<>();
    private List<PackageInfo> packageInfos = new ArrayList<>();
    private com.c.a.a.a_2 scanner;
    private String packageName;

    public VirusScanTask(ScanActionListener listener, String packageName) {
        super(listener);
        // The cast truncates before multiplying, so the minimum is a whole number of seconds from
        // 5000 to 9000 ms.
        minDurationMillis = (long) ((5 + Math.random() * 5)) * 1000;
        actionType = ScanActionType.ACTION_VIRUS;
        timeoutMillis = 60 * 1000;
        this.packageName = packageName;
        scanner = new com.c.a.a.a_2.a_3()
                .setContext(ApplicationEx.getInstance())
                .setRegion(com.c.a.b.g.INTL)
                .setConnectionTimeout(3000)
                .setSocketTimeout(5000)
                .setToken("1111")
                .setDeviceId("f6f6c36c707gc25g")
                .setVerbose(1)
                .build();

        PackageInfo packageInfo;
        try {
            // A lookup failure is only logged, and packageInfos then stays empty.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            packageInfos.add(packageInfo);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected ScanActionResult getResponseResult() {
        ScanActionResult result = new ScanActionResult();
        // States 1 and 2 give the start message with the app's display name; 3 and 4 use the
        // finish message and attach safe and problems.
        switch (state) {
            case 1:
                result.message = String.format(ResourceUtils.getString(R.string.single_app_scan_start), PackageUtil.getNameByPackage(packageName));
                break;
            case 2:
                result.message = String.format(ResourceUtils.getString(R.string.single_app_scan_start), PackageUtil.getNameByPackage(packageName));
                break;
            case 3:
            case 4:
                result.message = String.format(ResourceUtils.getString(R.string.single_app_scan_finish), PackageUtil.getNameByPackage(packageName));
                result.safe = this.safe;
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

            if (cancelled.get()) {
                return;
            }

            synchronized (packageInfos) {
                populatedPackages.clear();
                for (PackageInfo packageInfo : packageInfos) {
                    if (packageInfo == null || packageInfo.applicationInfo == null) {
                        continue;
                    }

                    com.c.a.b.f pkgInfo = scanner.populatePkgInfo(packageInfo.packageName, packageInfo.applicationInfo.publicSourceDir);
                    populatedPackages.add(pkgInfo);
                }
            }

            // A timeout while the package was being read has already moved the state to 4 and sent
            // the error.
            if (state == 4) {
                return;
            }

            com.c.a.a.f result = scanner.cacheCheck(populatedPackages);

            // Packages with an unknown local score are sent to the cloud scan
            ArrayList<com.c.a.b.f> unknownPkgList = new ArrayList<>();
            for (int i = 0; i < result.getList().size(); i++) {
                com.antivirus.sdk.bean.AppScanResult scanResult = result.getList().get(i);
                // Scores of 8 or more and a score of 7 become problems with different
                // createFromAppInfo arguments; other scores except -1 are not recorded.
                if (scanResult.getScore() >= 8) {
                    safe = false;
                    problems.add(SecurityProblemInfo.createFromAppInfo(scanResult, 100, 0));
                } else if (scanResult.getScore() == 7) {
                    safe = false;
                    problems.add(SecurityProblemInfo.createFromAppInfo(scanResult, 200, 5));
                } else if (scanResult.getScore() == -1) {
                    // This index into populatedPackages relies on the result list being in the
                    // same order as the packages passed in.
                    unknownPkgList.add(populatedPackages.get(i));
                }
            }

            if (!unknownPkgList.isEmpty()) {
                // Only unknown packages go to the cloud. Its results replace result and follow the
                // same score rules, but -1 is no longer handled.
                result = scanner.cloudScan(unknownPkgList);
                if (result.isSuccess()) {
                    for (int i = 0; i < result.getList().size(); i++) {
                        com.antivirus.sdk.bean.AppScanResult scanResult = result.getList().get(i);
                        if (scanResult.getScore() >= 8) {
                            safe = false;
                            problems.add(SecurityProblemInfo.createFromAppInfo(scanResult, 100, 0));
                        } else if (scanResult.getScore() == 7) {
                            safe = false;
                            problems.add(SecurityProblemInfo.createFromAppInfo(scanResult, 200, 5));
                        }
                    }
                } else {
                    // A failed cloud scan reports an error, and a later responseFinish is then
                    // ignored because the state is 4.
                    responseError();
                }
            }

            if (!cancelled.get()) {
                return;
            }
            responseFinish();

        } catch (Exception e) {
            // Any exception marks the package unsafe; the finally block still reports the finish.
            Logger.error(e);
            safe = false;
        } finally {
            responseFinish();
        }
    }
}
