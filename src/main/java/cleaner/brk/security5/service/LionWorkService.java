/*
 * Starts the app's background managers on creation and then reacts to events posted on EventBus.
 * Screen-off puts battery stats into power-save mode and stops network speed monitoring. Screen-on
 * reverses both and runs an update check unless one was already recorded today. The home key
 * resets the unlock time, and a permission request shows a guide dialog over other apps. When
 * destroyed, the service unregisters and asks the system to start it again.
 */
package cleaner.brk.security5.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import com.battery.stats.BatteryStatsManager;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.password.PasswordHelper;
import cleaner.brk.security5.manager.ActiveNotificationManager;
import cleaner.brk.security5.manager.AppLockManager;
import cleaner.brk.security5.manager.AppLockerManager;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.AppStateManager;
import cleaner.brk.security5.manager.BatteryChangeManager;
import cleaner.brk.security5.manager.BatteryStatus;
import cleaner.brk.security5.manager.DeviceStateManager;
import cleaner.brk.security5.manager.MemoryCleanManager;
import cleaner.brk.security5.manager.NetworkSpeedManager;
import cleaner.brk.security5.manager.TopActivityHelper;
import cleaner.brk.security5.model.events.ScreenOnEvent;
import cleaner.brk.security5.model.events.ScreenOffEvent;
import cleaner.brk.security5.model.events.HomeKeyEvent;
import cleaner.brk.security5.model.events.PermissionRequestEvent;
import cleaner.brk.security5.model.events.PermissionRevokedEvent;
import cleaner.brk.security5.stats.CallerInfo;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.DateUtils;
import cleaner.brk.security5.util.LocaleManager;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.UpdateChecker;
import cleaner.brk.security5.view.dialog.AuthorityGuideDialog;

import de.greenrobot.event.EventBus;

/**
 * @Description: Major work service of the App after starting, doing app prepare and jobs.
 */
public class LionWorkService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        startWork();
        EventBus.getDefault().register(this);
        Logger.logDebug("app_init", CallerInfo.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Unregisters first so this instance stops receiving events, then asks for a fresh start
        // of the service.
        this.startService(new Intent(this, LionWorkService.class));

    }

    private void startWork() {
        initWorkers();
        skipLegacyInit();
    }

    private void initWorkers() {
        // Creates the manager singletons inside one scheduled task, in this order.
        // enterPowerSaveIfScreenOff runs between them, so battery stats start before BatteryStatus
        // is created.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                MemoryCleanManager.getInstance();
                ActiveNotificationManager.getInstance();
                AppLockerManager.getInstance();
                AppLockManager.getInstance();
                enterPowerSaveIfScreenOff();
                BatteryStatus.getInstance();
                AppStateManager.getInstance();
                DeviceStateManager.getInstance();
                BatteryChangeManager.getInstance();
                TopActivityHelper.getInstance();
                // Speed monitoring starts here only with the screen on; otherwise ScreenOnEvent
                // starts it later.
                if (ScreenUtils.isScreenOn()) {
                    NetworkSpeedManager.instance().startMonitor();
                }
            }
        });
    }

    private void enterPowerSaveIfScreenOff() {
        // Start the stats, and enter power save status while the screen is off.
        BatteryStatsManager.getInstance(ApplicationEx.getInstance()).startStats();
        if (!ScreenUtils.isScreenOn()) {
            BatteryStatsManager.getInstance(getApplicationContext()).enterPowerSaveStatus();
        }

    }

    private void skipLegacyInit() {
    }

    /**
     * Reverse of ScreenOffEvent: leaves power-save, resumes speed monitoring and may check for
     * updates. It is delivered off the main thread.
     */
    public void onEventAsync(ScreenOnEvent event) {
        BatteryStatsManager.getInstance(getApplicationContext()).exitPowerSaveStatus();
        checkUpdateDialog();
        NetworkSpeedManager.instance().startMonitor();
    }

    /**
     * Mirror of the screen-on handler: enters power-save and stops network speed monitoring, also
     * delivered off the main thread.
     */
    public void onEventAsync(ScreenOffEvent event) {
        BatteryStatsManager.getInstance(getApplicationContext()).enterPowerSaveStatus();
        NetworkSpeedManager.instance().stopMonitor();
    }

    public void onEventAsync(PermissionRevokedEvent event) {
    }

    public void onEventMainThread(HomeKeyEvent event) {
        // Pressing home resets the stored unlock time through PasswordHelper.
        PasswordHelper.resetUnLockTime();
    }

    /**
     * Delivered on the main thread because the dialog is created and shown here.
     */
    public void onEventMainThread(PermissionRequestEvent event) {
        // Updates the locale first so the dialog's text uses the current language.
        LocaleManager.updateLocaleIfNeed(this);
        AuthorityGuideDialog dialogHeadsUp = new AuthorityGuideDialog(this);
        // A Service has no activity window, so the dialog uses the system alert window type to be
        // shown from this context.
        dialogHeadsUp.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Touches outside the dialog do not dismiss it.
        dialogHeadsUp.setCanceledOnTouchOutside(false);
        dialogHeadsUp.show();
    }

    private void checkUpdateDialog() {
        // Checks only when neither the stored dialog time nor the stored notification time falls
        // on today; a missing pref reads as 0.
        if (!DateUtils.isToday(AppPrefs.getLong("last_check_dialog_time", 0)) && !DateUtils.isToday(AppPrefs.getLong("last_check_notify_time", 0))) {
            // The caller runs off the main thread, so checkUpdate is posted to the UI thread with
            // this service as its context.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpdateChecker.getInstance().checkUpdate(LionWorkService.this);
                }
            });
        }
    }
}
