package cleaner.brk.security5.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cleaner.brk.security5.app.ApplicationEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache of the installed packages (all of them, system ones included) and of their labels. The
 * package list is read once and then kept in step by PackageChangeReceiver. Every method may be
 * called from any thread; callers get copies.
 */
public class PackageInfoManager {
    private static volatile PackageInfoManager instance;

    private final Context context;
    private List<PackageInfo> packages;
    private final Map<String, String> labels = new HashMap<String, String>();

    private PackageInfoManager() {
        context = ApplicationEx.getInstance().getApplicationContext();
    }

    public static PackageInfoManager getInstance() {
        if (instance == null) {
            synchronized (PackageInfoManager.class) {
                if (instance == null) {
                    instance = new PackageInfoManager();
                }
            }
        }
        return instance;
    }

    /**
     * @param reload read the list from PackageManager again instead of using the cache
     */
    public synchronized List<PackageInfo> getPackageInfoList(boolean reload) {
        if (packages == null || reload) {
            packages = new ArrayList<PackageInfo>(context.getPackageManager().getInstalledPackages(0));
        }
        return new ArrayList<PackageInfo>(packages);
    }

    public Set<String> getPkgNameOfInstalledApp(boolean reload) {
        Set<String> names = new HashSet<String>();
        for (PackageInfo info : getPackageInfoList(reload)) {
            names.add(info.packageName);
        }
        return names;
    }

    /**
     * Package name to label for every installed package; fills the label cache.
     */
    public Map<String, String> getInstalledAppMap() {
        Map<String, String> map = new HashMap<String, String>();
        for (PackageInfo info : getPackageInfoList(false)) {
            map.put(info.packageName, getAppNameFromCache(info.packageName));
        }
        return map;
    }

    /**
     * The app's label, or the package name itself when the package has none or is not installed.
     */
    public String getAppNameFromCache(String packageName) {
        synchronized (labels) {
            String label = labels.get(packageName);
            if (label != null) {
                return label;
            }
        }
        String label = packageName == null ? "" : packageName;
        try {
            PackageManager pm = context.getPackageManager();
            CharSequence name = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            if (name != null && name.length() > 0) {
                label = name.toString();
            }
        } catch (Exception e) {
            return label;
        }
        synchronized (labels) {
            labels.put(packageName, label);
        }
        return label;
    }

    public void removePackageInfo(String packageName) {
        synchronized (this) {
            if (packages != null) {
                for (int i = packages.size() - 1; i >= 0; i--) {
                    if (packages.get(i).packageName.equals(packageName)) {
                        packages.remove(i);
                    }
                }
            }
        }
        synchronized (labels) {
            labels.remove(packageName);
        }
    }

    /**
     * Adds (or replaces, after an update) the package's entry and drops its cached label.
     */
    public void addPackageInfo(Context ctx, String packageName) {
        PackageInfo info;
        try {
            info = ctx.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        removePackageInfo(packageName);
        synchronized (this) {
            if (packages != null) {
                packages.add(info);
            }
        }
    }
}
