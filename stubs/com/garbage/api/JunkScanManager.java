// Stand-in for the junk scan/clean SDK's scanner (com.garbage.api.JunkScanManager): walks the
// device storage and the running processes on a background thread and keeps the last result.
package com.garbage.api;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sections: 1 app caches, 2 APK files, 3 residual folders of uninstalled apps, 4 ad folders,
 * 5 memory (one node listing the running apps). Scan type mask bits: 1 caches, 4 files (sections
 * 2 and 3), 8 ad folders, 16 memory. Callbacks run on the main thread.
 */
public class JunkScanManager {
    public static final int TYPE_CACHE = 1;
    public static final int TYPE_FILES = 4;
    public static final int TYPE_AD = 8;
    public static final int TYPE_MEMORY = 16;

    private static final long CACHE_VALID_MILLIS = 5 * 60 * 1000L;
    private static final int MAX_DEPTH = 8;
    private static final Set<String> AD_DIR_NAMES = new HashSet<String>(Arrays.asList(
            "ad", "ads", ".ads", "adcache", ".adcache", "ad_cache", "admob", "mobads", "adnetwork", "splashad", "splash_ad"));

    private static JunkScanManager instance;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, List<ItemNode<JunkListModel>>> sections = new HashMap<Integer, List<ItemNode<JunkListModel>>>();
    private int scanVersion;
    private long scanEndTime;
    private ScanJob job;

    private JunkScanManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized JunkScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new JunkScanManager(context);
        }
        return instance;
    }

    public synchronized int getScanVersion() {
        return scanVersion;
    }

    /** True for a few minutes after a scan ran to its end. */
    public synchronized boolean hasValidCache() {
        return scanEndTime > 0 && System.currentTimeMillis() - scanEndTime < CACHE_VALID_MILLIS;
    }

    public synchronized List<ItemNode<JunkListModel>> getSectionJunkData(int sectionId) {
        List<ItemNode<JunkListModel>> list = sections.get(sectionId);
        if (list == null) {
            list = new ArrayList<ItemNode<JunkListModel>>();
            sections.put(sectionId, list);
        }
        return list;
    }

    public synchronized long getSectionJunkSize(int sectionId) {
        long total = 0;
        List<ItemNode<JunkListModel>> list = sections.get(sectionId);
        if (list != null) {
            for (ItemNode<JunkListModel> node : list) {
                total += node.getContent().size;
            }
        }
        return total;
    }

    public synchronized long getTotalJunkSize() {
        long total = 0;
        for (int id = 1; id <= 5; id++) {
            total += getSectionJunkSize(id);
        }
        return total;
    }

    public synchronized void setSectionData(int sectionId, List<ItemNode<JunkListModel>> data) {
        sections.put(sectionId, data != null ? data : new ArrayList<ItemNode<JunkListModel>>());
    }

    /** Drops the kept lists; lists already handed out stay as they are. */
    public synchronized void clearJunkCacheInfo() {
        sections.clear();
    }

    public boolean startScan(int typeMask, JunkScanManagerListener listener) {
        ScanJob newJob;
        synchronized (this) {
            if (job != null) {
                job.cancel();
            }
            scanVersion++;
            scanEndTime = 0;
            sections.clear();
            newJob = new ScanJob(scanVersion, typeMask, listener);
            job = newJob;
        }
        newJob.start();
        return true;
    }

    /** Starts a background scan unless a scan or a clean is running or a fresh result is kept. */
    public boolean startPreload(int typeMask, JunkScanManagerListener listener) {
        synchronized (this) {
            // A job stays set until its end has been delivered on the main thread.
            if (job != null || hasValidCache()) {
                return false;
            }
        }
        if (JunkCleanManager.getInstance(context).isBusy()) {
            return false;
        }
        return startScan(typeMask, listener);
    }

    public void stopAllJob() {
        ScanJob running;
        synchronized (this) {
            running = job;
            job = null;
        }
        if (running != null) {
            running.cancel();
        }
    }

    /**
     * Takes a cleaned node out of the kept result (the section list is replaced, not changed); for
     * the memory node, its killed apps leave the node's own list.
     */
    synchronized void removeCleaned(ItemNode<JunkListModel> node, List<JunkRunningAppInfo> killed) {
        JunkListModel model = node.getContent();
        if (model.memoryJunkList != null) {
            model.memoryJunkList.removeAll(killed);
            model.size = 0;
            for (JunkRunningAppInfo info : model.memoryJunkList) {
                model.size += info.memorySize;
            }
            return;
        }
        for (Map.Entry<Integer, List<ItemNode<JunkListModel>>> entry : sections.entrySet()) {
            if (entry.getValue().contains(node)) {
                List<ItemNode<JunkListModel>> copy = new ArrayList<ItemNode<JunkListModel>>(entry.getValue());
                copy.remove(node);
                entry.setValue(copy);
                return;
            }
        }
    }

    private boolean reportable(String packageName) {
        return packageName != null && !JunkCleanApi.getInstance(context).isWhiteListed(packageName);
    }

    private static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null && !Files.isSymbolicLink(file.toPath())) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private class ScanJob extends Thread {
        final int version;
        final int mask;
        final JunkScanManagerListener listener;
        /** 0 running, 1 ended, 2 interrupted. */
        final AtomicInteger state = new AtomicInteger(0);
        /** Every section was published; only then the result counts as a valid cache. */
        volatile boolean complete;
        final PackageManager pm = context.getPackageManager();
        final File ext = Environment.getExternalStorageDirectory();

        ScanJob(int version, int mask, JunkScanManagerListener listener) {
            super("junk-scan-" + version);
            this.version = version;
            this.mask = mask;
            this.listener = listener;
        }

        void cancel() {
            if (state.compareAndSet(0, 2)) {
                interrupt();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScanInterrupted(version);
                    }
                });
            }
        }

        boolean stopped() {
            return state.get() != 0;
        }

        void post(final Runnable r) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!stopped()) {
                        r.run();
                    }
                }
            });
        }

        void pathScanned(final String path) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSucScanOnePath(version, path);
                }
            });
        }

        void publish(final int sectionId, final List<ItemNode<JunkListModel>> data) {
            post(new Runnable() {
                @Override
                public void run() {
                    setSectionData(sectionId, data);
                    listener.onJunkDataUpdate(version, sectionId);
                    listener.onScanSectionEnd(version, sectionId);
                }
            });
        }

        @Override
        public void run() {
            try {
                scan();
            } finally {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (state.compareAndSet(0, 1)) {
                            synchronized (JunkScanManager.this) {
                                scanEndTime = complete ? System.currentTimeMillis() : 0;
                                if (job == ScanJob.this) {
                                    job = null;
                                }
                            }
                            listener.onScanEnd(version);
                        }
                    }
                });
            }
        }

        private void scan() {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onScanStart(version);
                }
            });
            List<ApplicationInfo> apps = pm.getInstalledApplications(0);
            Set<String> installed = new HashSet<String>();
            for (ApplicationInfo app : apps) {
                installed.add(app.packageName);
            }

            List<ItemNode<JunkListModel>> caches = new ArrayList<ItemNode<JunkListModel>>();
            if ((mask & TYPE_CACHE) != 0) {
                for (ApplicationInfo app : apps) {
                    if (stopped()) {
                        return;
                    }
                    if (reportable(app.packageName)) {
                        scanCache(app, caches);
                    }
                }
            }
            publish(1, caches);

            List<ItemNode<JunkListModel>> apks = new ArrayList<ItemNode<JunkListModel>>();
            List<ItemNode<JunkListModel>> ads = new ArrayList<ItemNode<JunkListModel>>();
            List<ItemNode<JunkListModel>> residual = new ArrayList<ItemNode<JunkListModel>>();
            if ((mask & (TYPE_FILES | TYPE_AD)) != 0 && ext != null) {
                walk(ext, 0, apks, ads);
            }
            if ((mask & TYPE_FILES) != 0 && ext != null) {
                scanResidual(installed, residual);
            }
            if (stopped()) {
                return;
            }
            publish(2, apks);
            publish(3, residual);
            publish(4, ads);

            List<ItemNode<JunkListModel>> memory = new ArrayList<ItemNode<JunkListModel>>();
            if ((mask & TYPE_MEMORY) != 0) {
                memory.add(scanMemory());
            }
            publish(5, memory);
            complete = true;
        }

        private JunkListModel model(int type, String packageName, String appName) {
            JunkListModel model = new JunkListModel();
            model.mJunkType = type;
            model.packageName = packageName;
            model.appName = appName;
            return model;
        }

        private void addPath(JunkListModel model, File file) {
            if (file == null || !file.exists() || !file.canRead()) {
                return;
            }
            String path = file.getAbsolutePath();
            if (!model.paths.contains(path)) {
                model.paths.add(path);
                model.size += sizeOf(file);
                pathScanned(path);
            }
        }

        private void scanCache(ApplicationInfo app, List<ItemNode<JunkListModel>> out) {
            JunkListModel model = model(JunkListModel.TYPE_CACHE, app.packageName, String.valueOf(app.loadLabel(pm)));
            if (app.dataDir != null) {
                addPath(model, new File(app.dataDir, "cache"));
            }
            if (ext != null) {
                addPath(model, new File(ext, "Android/data/" + app.packageName + "/cache"));
            }
            if (app.packageName.equals(context.getPackageName())) {
                addPath(model, context.getCacheDir());
                addPath(model, context.getExternalCacheDir());
            }
            if (model.size > 0) {
                out.add(new ItemNode<JunkListModel>(model));
            }
        }

        /** Collects APK files and ad folders below dir; skips data folders of whitelisted apps. */
        private void walk(File dir, int depth, List<ItemNode<JunkListModel>> apks, List<ItemNode<JunkListModel>> ads) {
            File[] children = dir.listFiles();
            if (stopped() || depth > MAX_DEPTH || children == null) {
                return;
            }
            pathScanned(dir.getAbsolutePath());
            File parent = dir.getParentFile();
            boolean appDirs = parent != null && "Android".equals(parent.getName()) && ext.equals(parent.getParentFile());
            for (File child : children) {
                String name = child.getName();
                if (child.isDirectory()) {
                    if (Files.isSymbolicLink(child.toPath()) || (appDirs && !reportable(name))) {
                        continue;
                    }
                    if ((mask & TYPE_AD) != 0 && AD_DIR_NAMES.contains(name.toLowerCase(Locale.US))) {
                        JunkListModel model = model(JunkListModel.TYPE_AD, "", name);
                        addPath(model, child);
                        ads.add(new ItemNode<JunkListModel>(model));
                    } else {
                        walk(child, depth + 1, apks, ads);
                    }
                } else if ((mask & TYPE_FILES) != 0 && name.toLowerCase(Locale.US).endsWith(".apk")) {
                    addApk(child, apks);
                }
            }
        }

        private void addApk(File file, List<ItemNode<JunkListModel>> out) {
            String path = file.getAbsolutePath();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            JunkListModel model = model(JunkListModel.TYPE_APK, "", file.getName());
            if (info != null && info.packageName != null) {
                if (!reportable(info.packageName)) {
                    return;
                }
                model.packageName = info.packageName;
                if (info.applicationInfo != null) {
                    info.applicationInfo.sourceDir = path;
                    info.applicationInfo.publicSourceDir = path;
                    model.appName = String.valueOf(info.applicationInfo.loadLabel(pm));
                }
            }
            addPath(model, file);
            out.add(new ItemNode<JunkListModel>(model));
        }

        /** Folders under Android/data and Android/obb named after packages that are not installed. */
        private void scanResidual(Set<String> installed, List<ItemNode<JunkListModel>> out) {
            Map<String, JunkListModel> byPackage = new LinkedHashMap<String, JunkListModel>();
            for (String area : new String[]{"Android/data", "Android/obb"}) {
                File[] dirs = new File(ext, area).listFiles();
                if (dirs == null) {
                    continue;
                }
                for (File dir : dirs) {
                    String pkg = dir.getName();
                    if (stopped()) {
                        return;
                    }
                    if (!dir.isDirectory() || installed.contains(pkg) || !reportable(pkg)) {
                        continue;
                    }
                    JunkListModel model = byPackage.get(pkg);
                    if (model == null) {
                        model = model(JunkListModel.TYPE_RESIDUAL, pkg, pkg);
                        byPackage.put(pkg, model);
                        out.add(new ItemNode<JunkListModel>(model));
                    }
                    addPath(model, dir);
                }
            }
        }

        private ItemNode<JunkListModel> scanMemory() {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Map<String, JunkRunningAppInfo> apps = new LinkedHashMap<String, JunkRunningAppInfo>();
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    String pkg = process.pkgList != null && process.pkgList.length > 0
                            ? process.pkgList[0] : process.processName.split(":")[0];
                    if (!reportable(pkg) || pkg.equals(context.getPackageName())) {
                        continue;
                    }
                    JunkRunningAppInfo info = apps.get(pkg);
                    if (info == null) {
                        info = new JunkRunningAppInfo(pkg);
                        apps.put(pkg, info);
                    }
                    info.memorySize += pssBytes(am, process.pid);
                    pathScanned(pkg);
                }
            }
            JunkListModel model = model(JunkListModel.TYPE_MEMORY, "", "");
            model.memoryJunkList = new ArrayList<JunkRunningAppInfo>(apps.values());
            for (JunkRunningAppInfo info : model.memoryJunkList) {
                model.size += info.memorySize;
            }
            return new ItemNode<JunkListModel>(model);
        }

        private long pssBytes(ActivityManager am, int pid) {
            try {
                Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
                return infos != null && infos.length > 0 && infos[0] != null ? infos[0].getTotalPss() * 1024L : 0;
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }
}
