// Stand-in for the junk scan/clean SDK's running-app entry (com.garbage.pojo.JunkRunningAppInfo).
package com.garbage.pojo;

public class JunkRunningAppInfo {
    public String packageName;
    /** Bytes (summed PSS of the app's processes). */
    public long memorySize;
    public boolean hasSelect = true;

    public JunkRunningAppInfo(String packageName) {
        this.packageName = packageName;
    }
}
