/*
 * Sets up the application process. attachBaseContext builds a daemon client from two process
 * configurations before onCreate runs. onCreate stores the singleton and, only in a process whose
 * name has no colon, runs the init work. That work queues background tasks on TaskScheduler, then
 * sets up statistics, the ActiveAndroid database, the junk scan and clean managers, server config
 * and receivers on the calling thread. On terminate, registered close listeners are notified and
 * cleared, then the database is disposed. Helpers open another app or its store page.
 */
package cleaner.brk.security5.app;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.stats.RetentionReporter;
import cleaner.brk.security5.manager.AppLockerManager;
import cleaner.brk.security5.manager.TopActivityHelper;
import cleaner.brk.security5.manager.PackageInfoManager;
import cleaner.brk.security5.manager.JunkPreScanManager;
import cleaner.brk.security5.manager.SystemReceiverManager;
import cleaner.brk.security5.manager.ServiceStarter;
import cleaner.brk.security5.manager.ServerConfig;
import cleaner.brk.security5.manager.BatteryMonitor;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.util.ProcessMonitor;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.whitelist.PackageWhitelist;
import cleaner.brk.security5.scan.UninstalledProblemCleanTask;
import cleaner.brk.security5.thread.TaskScheduler;

import com.a.b.d;
import com.a.b.e;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.third.marsdaemon.DaemonClient;
import com.third.marsdaemon.DaemonConfigurations;

import java.util.concurrent.ConcurrentLinkedQueue;

import thirdparty.daemon.BaseRunReceiver;
import thirdparty.daemon.DaemonService;
import thirdparty.daemon.RemoteRunReceiver;
import thirdparty.daemon.RemoteService;

/**
 * 应用程序类
 * 
 */
public class ApplicationEx extends Application {
    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static ApplicationEx instance;
    private DaemonClient daemonClient;
    /**
     * Taken when the Application object is constructed, which is before both attachBaseContext and
     * onCreate.
     */
    private long initialTime = System.currentTimeMillis();//初始化的时间
    /**
     * A concurrent queue, so addListener and releaseResources can run on different threads without
     * extra locking.
     */
    private ConcurrentLinkedQueue<AppCloseListener> listeners = new ConcurrentLinkedQueue<AppCloseListener>();

    public void onClickCooler(Activity activity) {
        String pkgcooler = "led.s8.torch.flashlight.interna";
        // Opens a fixed package when it is installed; otherwise shows its store listing.
        if (!openApp(activity, pkgcooler)) {
            goToMarket(activity, pkgcooler);
        }

    }

    /**
     * Returns true only when a launch intent exists and startActivity did not throw
     * ActivityNotFoundException. NEW_TASK starts the target in its own task.
     */
    public boolean openApp(Activity activity, String package_name) {
        boolean valid = false;
        PackageManager manager = this.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(package_name);
            if (i != null) {
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                valid = true;
            }
        } catch (ActivityNotFoundException e) {

        }
        return valid;
    }

    public void goToMarket(Activity activity, String package_name) {
        try {
            // Tries the market scheme first and falls back to the web store page. If that also has
            // no handler, the exception propagates to the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
        }
    }

    public static ApplicationEx getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        String processName = ProcessMonitor.getCurrentProcessName(this);

        // Secondary processes, whose names carry a colon suffix such as the ":base" and ":daemon"
        // entries below, skip initWork. An empty name from a failed lookup is treated as the main
        // process.
        if (!TextUtils.isEmpty(processName) && processName.contains(":")) {
            Logger.d("app_init", "Application-jump-doInitWork");
        } else {
            initWork();
            Logger.d("app_init", "Application-doInitWork");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate and in every process, including the secondary ones that skip
        // initWork.
        daemonClient = new DaemonClient(buildDaemonConfigurations());
        daemonClient.onAttachBaseContext(base);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        releaseResources();
    }

    private void releaseResources() {
        // Listeners are called in insertion order. An exception from one stops the rest and also
        // skips clear and dispose.
        for (AppCloseListener listener : listeners) {
            listener.onAppClose();
        }
        listeners.clear();
        // Ends the database session opened in initSdks; the models must not be used after this.
        ActiveAndroid.dispose();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        PackageUtil.releaseIconCache();
    }

    public SharedPreferences getGlobalSettingPreference() {
        return getSharedPreferences("com.mobilesecurity.antivirus_preferences", Context.MODE_PRIVATE);
    }

    public interface AppCloseListener {
        void onAppClose();
    }

    private DaemonConfigurations buildDaemonConfigurations() {
        // Each configuration pairs a process name with a service class and a receiver class; the
        // third argument passed to DaemonConfigurations is null.
        DaemonConfigurations.DaemonConfiguration configuration1 = new DaemonConfigurations.DaemonConfiguration(
                "cleaner.brk.security5:base",
                RemoteService.class.getCanonicalName(),
                BaseRunReceiver.class.getCanonicalName());
        DaemonConfigurations.DaemonConfiguration configuration2 = new DaemonConfigurations.DaemonConfiguration(
                "cleaner.brk.security5:daemon",
                DaemonService.class.getCanonicalName(),
                RemoteRunReceiver.class.getCanonicalName());
        return new DaemonConfigurations(configuration1, configuration2, null);
    }

    public void addListener(AppCloseListener listener) {
        // contains uses equals, so a listener already registered is not added again and gets only
        // one onAppClose call.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void initWork() {
        // Background tasks are only queued here, so they may run before or alongside initSdks,
        // which runs on the calling thread.
        initBackgroundTasks();
        this.initSdks();
    }

    private void initBackgroundTasks() {
        //底下做一个任务托管，不卡主线程
        TaskScheduler.schedule(0, new Runnable() {
            @Override
            public void run() {
                // The boost list is requested with an empty listener, so its result is discarded.
                AppLockerManager.getInstance().getShouldBoostAppList(false, new AppLockerManager.BoostResultListener() {
                    @Override
                    public void OnResultListener(Object t) {
                    }
                });

                ServiceStarter.startAllServiceIfNeed(instance);
                RetentionReporter.reportRetention();//上报留存天数
                JunkPreScanManager.getInstance().tryPreScanJunk();//尝试预扫描垃圾
            }
        });

        TaskScheduler.run(new Runnable() {//junkcleanapi需要单独初始化
            @Override
            public void run() {
                // Runs as its own task, apart from the delayed batch, and hands the known-packages
                // whitelist to the junk API after its init work.
                JunkCleanApi.getInstance(instance).doInitWork();
                JunkCleanApi.getInstance(instance).setWhiteList(PackageWhitelist.installedAndKnownPackages);
            }
        });

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                new UninstalledProblemCleanTask().start();
                PackageInfoManager.getInstance().getInstalledAppMap();
            }
        });
    }

    private void initSdks() {
        Statistics.initStatisticSys();

        // Database "power_antivirus.db" at schema version 2. initialize must come before any model
        // access and is paired with dispose in releaseResources.
        Configuration dbConfig = new Configuration.Builder(this).setDatabaseName("power_antivirus.db").setDatabaseVersion(2).create();
        ActiveAndroid.initialize(dbConfig);

        JunkScanManager.getInstance(ApplicationEx.getInstance());
        JunkCleanManager.getInstance(ApplicationEx.getInstance());
        JunkCleanApi.getInstance(ApplicationEx.getInstance());
        ServerConfig.getInstance();

        BatteryMonitor.getInstance();
        SystemReceiverManager.getInstance();

        // Receives the two whitelist sets and a callback that always reports battery protection as
        // disabled and passes top-activity lookup to TopActivityHelper.
        d.getInstance(getApplicationContext()).init(PackageWhitelist.installedAndKnownPackages, PackageWhitelist.protectedPackages, new e() {
            @Override
            public boolean isBatteryProtectEnable() {
                return false;
            }

            @Override
            public String getTopActivityWithoutCheckPermission(Context context) {
                return TopActivityHelper.getTopActivityWithoutCheckPermission(context);
            }
        });
    }

    public long getInitialTime() {
        // Milliseconds since the epoch at construction, usable as a reference point for how long
        // the app object has existed.
        return initialTime;
    }
}
