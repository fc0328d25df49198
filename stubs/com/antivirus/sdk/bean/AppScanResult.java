// Stand-in for the antivirus SDK's per-app scan result (com.antivirus.sdk.bean.AppScanResult).
package com.antivirus.sdk.bean;

/**
 * Returns the constructor's values unchanged; getSummary gives no entry for an empty virus name
 * and otherwise one "name (category)" string.
 */
public class AppScanResult {
    private final String packageName;
    private final String apkPath;
    private final String md5;
    private final int score;
    private final String virusName;
    private final String category;
    private final LegitState legitState;

    public AppScanResult(String packageName, String apkPath, String md5, int score, String virusName,
                         String category, LegitState legitState) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.md5 = md5;
        this.score = score;
        this.virusName = virusName;
        this.category = category;
        this.legitState = legitState;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getMd5() {
        return md5;
    }

    /** -1 unknown, 7 risky, 8 and above malware, other values clean. */
    public int getScore() {
        return score;
    }

    public String getVirusNameInCloud() {
        return virusName;
    }

    public String getCategory() {
        return category;
    }

    public LegitState getLegitState() {
        return legitState;
    }

    public String[] getSummary() {
        return virusName.isEmpty() ? new String[0] : new String[]{virusName + " (" + category + ")"};
    }
}
