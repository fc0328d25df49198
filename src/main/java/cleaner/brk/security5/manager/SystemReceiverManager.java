/*
 * Registers the app's system broadcast receivers once, when the singleton is created, and
 * unregisters all five when the app closes. Screen on/off, package add/remove, battery changes,
 * connectivity changes and the home-key filter from HomeWatcherReceiver each get a receiver on the
 * application context. Battery broadcasts are turned into BatteryInfo events on EventBus, and the
 * other broadcasts go to their own receiver classes. The fields keep the exact instances that were
 * registered, because onAppClose must pass those same objects back to unregisterReceiver.
 */
package cleaner.brk.security5.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.broadcast.HomeWatcherReceiver;
import cleaner.brk.security5.broadcast.WifiConnectLogReceiver;
import cleaner.brk.security5.broadcast.PackageChangeReceiver;
import cleaner.brk.security5.broadcast.ScreenStatusReceiver;
import cleaner.brk.security5.model.events.BatteryInfo;

import de.greenrobot.event.EventBus;

public class SystemReceiverManager implements ApplicationEx.AppCloseListener {

    private static SystemReceiverManager instance = null;
    private ScreenStatusReceiver screenReceiver;
    private PackageChangeReceiver packageReceiver;
    private BroadcastReceiver batteryReceiver;
    private WifiConnectLogReceiver connectivityReceiver;
    private HomeWatcherReceiver homeWatcherReceiver;

    public static SystemReceiverManager getInstance() {
        if (instance == null) {
            synchronized (SystemReceiverManager.class) {
                if (instance == null) {
                    instance = new SystemReceiverManager();
                }
            }
        }
        return instance;
    }

    /**
     * All registration happens in the constructor, so the first getInstance call is what starts
     * listening.
     */
    private SystemReceiverManager() {
        ApplicationEx.getInstance().addListener(this);
        registerReceivers();
    }

    private void registerReceivers() {
        // 注册screen on/off广播
        screenReceiver = new ScreenStatusReceiver();
        IntentFilter screenFilter = new IntentFilter();
        // Filter priority affects delivery order only for ordered broadcasts.
        screenFilter.setPriority(90000);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        ApplicationEx.getInstance().registerReceiver(screenReceiver, screenFilter);
        // 注册package变化广播
        packageReceiver = new PackageChangeReceiver();
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter2.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        intentFilter2.addDataScheme("package");
        ApplicationEx.getInstance().registerReceiver(packageReceiver, intentFilter2);
        // 注册电量变换广播
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras fall back to 0 for voltage and level and to -1 for status, scale
                // and plugged. A status of -1 matches neither charging nor full, so charge becomes
                // false.
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Both the charging and the full status count as charging.
                boolean charge = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // level and scale are posted separately, so any percentage has to be worked out by
                // the event's receivers.
                EventBus.getDefault()
                        .post(new BatteryInfo(level, charge, plugged).setVoltage(voltage).setScale(scale));
            }
        };
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
        // at once and a first BatteryInfo is posted without waiting for a change.
        ApplicationEx.getInstance().registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // 注册网络变化广播
        connectivityReceiver = new WifiConnectLogReceiver();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ApplicationEx.getInstance().registerReceiver(connectivityReceiver, connectivityFilter);
        // 注册home键广播
        homeWatcherReceiver = new HomeWatcherReceiver();
        IntentFilter homeWatcherFilter = HomeWatcherReceiver.getHomeWatcherFilter();
        ApplicationEx.getInstance().registerReceiver(homeWatcherReceiver, homeWatcherFilter);
    }

    @Override
    public void onAppClose() {
        ApplicationEx.getInstance().unregisterReceiver(screenReceiver);
        ApplicationEx.getInstance().unregisterReceiver(packageReceiver);
        ApplicationEx.getInstance().unregisterReceiver(batteryReceiver);
        ApplicationEx.getInstance().unregisterReceiver(connectivityReceiver);
        ApplicationEx.getInstance().unregisterReceiver(homeWatcherReceiver);
    }

}
