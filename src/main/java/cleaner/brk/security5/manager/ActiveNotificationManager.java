/*
 * Turns app-wide events, which EventBus delivers to onEventAsync handlers on a background thread,
 * into notifications and scheduled alarms. The singleton registers with EventBus and as an
 * app-close listener when first built, and unregisters from EventBus on app close. Screen-on
 * drives the daily work, including choosing a once-per-day base time that the three schedule
 * methods read back from AppPrefs. Each alarm broadcasts the same action with a distinct type that
 * doubles as its PendingIntent request code.
 */
package cleaner.brk.security5.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.activity.MainActivity;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.events.ScreenOnEvent;
import cleaner.brk.security5.model.events.BatteryInfo;
import cleaner.brk.security5.model.events.PackageAddedEvent;
import cleaner.brk.security5.model.events.HighTrafficAppEvent;
import cleaner.brk.security5.model.events.JunkPreScanEvent;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.stats.RetentionReporter;
import cleaner.brk.security5.util.DateUtils;
import cleaner.brk.security5.util.PackageUtil;

import de.greenrobot.event.EventBus;

public class ActiveNotificationManager implements ApplicationEx.AppCloseListener{
    private static ActiveNotificationManager  instance = null;
    private static Context appContext = ApplicationEx.getInstance();

    private ActiveNotificationManager() {
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(this);
        init2();
    }

    /**
     * Double-checked locking: the outer check skips the lock once built, and the inner check stops
     * two racing first callers from both constructing and registering twice with EventBus.
     */
    public static ActiveNotificationManager getInstance() {
        if (instance == null) {
            synchronized (ActiveNotificationManager.class) {
                if (instance == null) {
                    instance = new ActiveNotificationManager();
                }
            }
        }

        return instance;
    }

    /**
     * True once more than 30 minutes (1,800,000 ms) have passed since the stored last battery
     * save; a missing value reads as 0, so a fresh install yields true.
     */
    public boolean canBatterySave() {
        long diff = System.currentTimeMillis() - AppPrefs.getLong("last_battery_save", 0);
        if (diff > 30 * 60 * 1000) {
            return true;
        } else {
            return false;
        }
    }

    private void init2() {

    }

    /**
     * Every screen-on runs all of these steps; schedulePassiveJobs limits its own work to once a
     * day.
     */
    public void onEventAsync(ScreenOnEvent screenOnEvent) {
        RetentionReporter.reportRetention();
        JunkPreScanManager.getInstance().tryPreScanJunk();
        schedulePassiveJobs();
        updateHotDot();
        ServerConfig.getInstance().tryRefreshServerConfig();

        AppLockerManager.getInstance().getShouldBoostAppList(false, new AppLockerManager.BoostResultListener() {
            @Override
            public void OnResultListener(Object result) {

            }
        });

    }

    public void onEventAsync(PackageAddedEvent packageAddedEvent) {
        // Skips this app's own package and system apps, so only user-installed packages trigger
        // the security-check notification.
        if (!packageAddedEvent.packageName.equals(ApplicationEx.getInstance().getPackageName())
                && !PackageUtil.isSystemApp(packageAddedEvent.packageName)) {
            NotificationSender.getInstance().sendInstalledAppSecurityCheckNotification(packageAddedEvent.packageName);
        }
    }

    public void onEventAsync(JunkPreScanEvent event) {
        // At most one junk prompt per day, and none while MainActivity is active. The notify time
        // is stamped before the last-clean check, so a day on which junk was already cleaned still
        // uses up that day's slot.
        if (!MainActivity.isActive && !DateUtils.isToday(AppPrefs.getLong("last_pre_scan_junk_notify_time", 0))) {
            AppPrefs.setLong("last_pre_scan_junk_notify_time", System.currentTimeMillis());
            if (!DateUtils.isToday(AppPrefs.getLong("last_junk_clean", 0))) {
                NotificationSender.getInstance().sendJunkCleanNotification(event.junkSize);
            }
        }
    }

    public void onEventAsync(BatteryInfo batteryInfo) {
        // All three gates must pass: battery at or below 30 percent, over 2 hours since the last
        // low-power notice, and canBatterySave. Example: 25 percent, last notice 3 hours ago, last
        // save 10 minutes ago fails the last gate, so nothing is stored or sent.
        if (batteryInfo.batteryPercent() <= 30
                && (System.currentTimeMillis() - AppPrefs.getLong("notification_time_low_power", 0)) > 2 * 60 * 60 * 1000
                && canBatterySave()) {
            AppPrefs.setLong("notification_time_low_power", System.currentTimeMillis());
            NotificationSender.getInstance().sendBatteryLowPowerNotification();
        }
    }

    public void onEventAsync(HighTrafficAppEvent event) {
        NotificationSender.getInstance().sendNetWorkOccupantNotification(event.app.name);
    }

    // Picks a base time between 9:00 and 21:00 today and schedules the alarms relative to it
    private void schedulePassiveJobs() {
        // The first screen-on of a day picks the base; later ones find a base from today and skip.
        if (!DateUtils.isToday(AppPrefs.getLong("passive_base_time", 0))) {
            long timeStart = DateUtils.getTodayZeroTime() + 9 * 60 * 60 * 1000;
            long timeEnd = DateUtils.getTodayZeroTime() + 21 * 60 * 60 * 1000;
            long passiveTimeBase;
            long curTime = System.currentTimeMillis();

            // After 21:00, the current time is stored as today's base without scheduling, which
            // blocks further attempts until tomorrow.
            if (curTime > timeEnd) {
                AppPrefs.setLong("passive_base_time", curTime);
                return;
            } else if (curTime < timeStart) {
                // Before 9:00, the base falls at random between 9:00 and 12:00; inside the window,
                // it is now plus up to one hour. Example: a screen-on at 10:30 gives a base
                // between 10:30 and 11:30, so the boost alarm lands between 11:30 and 13:30.
                passiveTimeBase = timeStart + (long) (3 * 60 * 60 * 1000 * Math.random());
            } else {
                passiveTimeBase = curTime + (long) (1 * 60 * 60 * 1000 * Math.random());
            }

            // Must be stored before the schedule calls, which read it from AppPrefs.
            AppPrefs.setLong("passive_base_time", passiveTimeBase);
            Logger.d("active_notification", "passive active base time: " + DateUtils.getTimeString(passiveTimeBase));

            scheduleBoostAlarm();

            scheduleBatterySaveAlarm();

            scheduleCpuAlarm();
        }
    }

    private void updateHotDot() {
        if (!MainActivity.isActive && HotDotHelper.shouldShowHotDot()) {
            int feature_id = HotDotHelper.getHotDotFeature();
            if (feature_id != 0) {
                HotDotHelper.setLastHotDotInfo(feature_id);
            }
        }
    }

    /**
     * Uses now as the base whatever the date. Matching request codes make the new alarms replace
     * earlier ones of the same type.
     */
    public void doSecondPassiveActiveJob() {
        long passiveTimeBase = System.currentTimeMillis();
        AppPrefs.setLong("passive_base_time", passiveTimeBase);
        Logger.d("active_notification", "second passive active base time: " + DateUtils.getTimeString(passiveTimeBase));

        scheduleBoostAlarm();

        scheduleBatterySaveAlarm();

        scheduleCpuAlarm();
    }

    private void scheduleBoostAlarm() {
        // Fires one to two hours after the base, with no date gate, unlike the battery and CPU
        // alarms.
        long boostTime = (long) ((AppPrefs.getLong("passive_base_time", 0) + (1 + Math.random()) * 60 * 60 * 1000));
        String timeString = DateUtils.getTimeString(boostTime);
        AlarmManager am = (AlarmManager) ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent("cleaner.brk.security5.action.alarm");
        intentAlarm.putExtra("alarm_type", 16);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, and FLAG_ONE_SHOT
        // lets it be used only once.
        PendingIntent pi = PendingIntent.getBroadcast(ApplicationEx.getInstance(), 16, intentAlarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        am.set(AlarmManager.RTC_WAKEUP, boostTime, pi);
        AppPrefs.setLong("notification_time_boost", boostTime);
        Logger.d("active_notification", "send boost alarm: " + timeString);
    }

    private void scheduleBatterySaveAlarm() {
        // Skipped if a battery save was already recorded today; otherwise fires two to three hours
        // after the base.
        if (!DateUtils.isToday(AppPrefs.getLong("last_battery_save", 0))) {
            long savePowerTime = (long) (AppPrefs.getLong("passive_base_time", 0) + (2 + Math.random()) * 60 * 60 * 1000);
            String timeString = DateUtils.getTimeString(savePowerTime);
            AlarmManager am = (AlarmManager) ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);
            Intent intentAlarm = new Intent("cleaner.brk.security5.action.alarm");
            intentAlarm.putExtra("alarm_type", 32);
            PendingIntent pi = PendingIntent.getBroadcast(ApplicationEx.getInstance(), 32, intentAlarm,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            am.set(AlarmManager.RTC_WAKEUP, savePowerTime, pi);
            AppPrefs.setLong("one_tap_save_battery_time", savePowerTime);
            Logger.d("active_notification", "send OneTapSaveBattery: " + timeString);
        }
    }

    private void scheduleCpuAlarm() {
        // Skipped if high CPU usage was recorded today; fires four to five hours after the base,
        // after the other two alarms.
        if (!DateUtils.isToday(AppPrefs.getLong("last_cpu_much_usage_time", 0))) {
            long highCpuTime = (long) (AppPrefs.getLong("passive_base_time", 0) + (4 + Math.random()) * 60 * 60 * 1000);
            String timeString = DateUtils.getTimeString(highCpuTime);
            AlarmManager am = (AlarmManager) ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);
            Intent intentAlarm = new Intent("cleaner.brk.security5.action.alarm");
            intentAlarm.putExtra("alarm_type", 64);
            PendingIntent pi = PendingIntent.getBroadcast(ApplicationEx.getInstance(), 64, intentAlarm,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            am.set(AlarmManager.RTC_WAKEUP, highCpuTime, pi);
            AppPrefs.setLong("notification_time_cpu_busy", highCpuTime);
            Logger.d("active_notification", "send high cpu alarm: " + timeString);
        }
    }

    @Override
    public void onAppClose() {
        EventBus.getDefault().unregister(this);
    }
}
