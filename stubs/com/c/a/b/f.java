// Stand-in for the antivirus SDK's package descriptor (com.c.a.b.f): one installed package and
// the MD5 of its APK.
package com.c.a.b;

public class f {
    public final String packageName;
    public final String apkPath;
    public final String md5;

    public f(String packageName, String apkPath, String md5) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.md5 = md5;
    }
}
