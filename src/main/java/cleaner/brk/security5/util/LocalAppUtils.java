/*
 * Lists the installed packages that are not system apps and not in the system-package whitelist.
 * It retries the package query when it throws, and never returns null.
 */
package cleaner.brk.security5.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import cleaner.brk.security5.manager.PackageInfoManager;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.whitelist.PackageWhitelist;

import java.util.ArrayList;
import java.util.List;

public class LocalAppUtils {
	public static List<PackageInfo> getLocalAppsPkgInfo(Context context) {
		List<String> ignoredApps = PackageWhitelist.installedSystemPackages;
		List<PackageInfo> localAppPkgList = null;
		// Up to three attempts are made, each followed by a 100 ms pause on failure. After three
		// failures the method returns an empty list.
		int tryCount = 3;
		while (tryCount > 0) {
			try {
				localAppPkgList = new ArrayList<PackageInfo>();
				List<PackageInfo> allPkgList = PackageInfoManager.getInstance().getPackageInfoList(false);
				for (PackageInfo pkgInfo : allPkgList) {
					if (ignoredApps.contains(pkgInfo.packageName)) {
						continue;
					}
					// FLAG_SYSTEM is a single bit, so the masked value is either 0 or the flag
					// itself, and only 0 keeps the package. A null applicationInfo throws and
					// counts as a failed attempt.
					if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
						localAppPkgList.add(pkgInfo);
					}
				}
				Logger.d("Sample", "=> Total installed packages: "
						+ localAppPkgList.size());
				break;
			} catch (RuntimeException e) {
				// discard the partial result of the failed attempt
				localAppPkgList = null;
				try {
					Thread.sleep(100);
				} catch (Exception e1) {
				}
				tryCount--;
			}
		}

		if (localAppPkgList == null) {
			localAppPkgList = new ArrayList<PackageInfo>();
		}

		return localAppPkgList;
	}
}
