/*
 * Builds the app's package whitelists once, as static lists computed when the class is first
 * initialised. Installed system packages come from PackageInfoManager, minus those in
 * ExemptPackageList. protectedPackages unions them with the decoded Base64 names and
 * knownAppPackages, and installedAndKnownPackages is the same union without knownAppPackages. The
 * lists are snapshots, so installs and removals reported later to PackageInfoManager do not change
 * them. Each field calls its builders afresh, so the installed-package scan and the decoding run
 * several times during initialisation.
 */
package cleaner.brk.security5.whitelist;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import cleaner.brk.security5.manager.PackageInfoManager;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.data.Base64Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 应用程序白名单
 *
 */

public class PackageWhitelist {
    /**
     * Static fields initialise in textual order, so the builders must not read later fields such
     * as exemptPackages, which are still null here. That is why they use
     * ExemptPackageList.packages directly.
     */
    public static final List<String> protectedPackages = getProtectedPackages();
    public static final List<String> installedAndKnownPackages = getInstalledAndKnownPackages();
    public static final List<String> installedSystemPackages = getInstalledSystemPackages();
    public static final List<String> knownAppPackages = Arrays.asList(PackageLists.knownAppPackages);
    public static final List<String> decodedPackages = getDecodedPackages();
    @Deprecated
    public static final List<String> oemPackages = Arrays.asList(PackageLists.systemPackages);
    public static final List<String> exemptPackages = Arrays.asList(ExemptPackageList.packages);

    /**
     * 保护包列表
     */
    private static List<String> getProtectedPackages() {
        // The HashSet keeps a name found in more than one source only once. The copied ArrayList
        // has no defined order.
        Set<String> protectedPackages = new HashSet<String>();
        protectedPackages.addAll(getInstalledSystemPackages());
        protectedPackages.addAll(Arrays.asList(PackageLists.knownAppPackages));
        protectedPackages.addAll(getDecodedPackages());

        return new ArrayList<String>(protectedPackages);
    }

    /**
     * 已安装+已知的应用
     */
    private static List<String> getInstalledAndKnownPackages() {
        // Same union as protectedPackages but without knownAppPackages, so a known app that is
        // neither an installed system app nor a decoded name is absent here.
        Set<String> packages = new HashSet<String>();
        packages.addAll(getInstalledSystemPackages());
        packages.addAll(getDecodedPackages());

        return new ArrayList<String>(packages);
    }

    // 带系统标志且不在豁免列表中的应用
    private static List<String> getInstalledSystemPackages() {
        Set<String> packages = new HashSet<String>();
        try {
            // Any exception from the manager or the loop is caught and ignored, and the finally
            // block still returns the names gathered so far. A failure therefore gives a partial
            // or empty list rather than an error.
            List<PackageInfo> pkgs = PackageInfoManager.getInstance().getPackageInfoList(false);

            int num = pkgs.size();
            List<String> exemptPkgs = Arrays.asList(ExemptPackageList.packages);

            for (int i = 0; i < num; i++) {
                ApplicationInfo applicationInfo = pkgs.get(i).applicationInfo;
                // Entries without applicationInfo are skipped. FLAG_SYSTEM is a single bit, so the
                // masked value is either zero or the flag itself.
                if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                    if (!exemptPkgs.contains(applicationInfo.packageName)) {
                        packages.add(applicationInfo.packageName);
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            return new ArrayList<String>(packages);
        }
    }


    private static List<String> getDecodedPackages() {
        List<String> decodedPackages = new ArrayList<String>();
        try {
            for (String encodedPackage : PackageLists.encodedIgnoredPackages) {
                // Base64Codec yields bytes, which become text in the platform default charset.
                decodedPackages.add(new String(Base64Codec.decode(encodedPackage.getBytes())));
            }
        } catch (Exception e) {
            // A failed decode ends the loop. Names decoded before it are kept, and the rest are
            // missing from the returned list.
            Logger.error(e);
        } finally {
            return decodedPackages;
        }
    }
}
