/*
 * Keeps a foreground notification that shows memory, CPU, storage, battery and network readings as
 * a toolbar. Half a second after creation it posts the notification, starts an 8-second refresh
 * and registers for screen events. Screen-off cancels the refresh, and screen-on schedules the
 * same Runnable again. Each refresh calls buildRemoteViews, which reads the monitors, decides
 * which icons turn red, renders the battery and CPU indicators into bitmaps from one inflated
 * layout, and wires each section to a broadcast action. The shared Builder, the cached view and
 * bitmap, and the last readings carry state from one refresh to the next.
 */
package cleaner.brk.security5.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import cleaner.brk.security5.R;
import cleaner.brk.security5.activity.MainActivity;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.home.card.BoostCardPage;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.BatteryMonitor;
import cleaner.brk.security5.manager.CleanCache;
import cleaner.brk.security5.manager.NetworkSpeedManager;
import cleaner.brk.security5.model.events.ScreenOnEvent;
import cleaner.brk.security5.model.events.ScreenOffEvent;
import cleaner.brk.security5.stats.CallerInfo;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.ChargingTimeEstimator;
import cleaner.brk.security5.util.DateUtils;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.LocaleManager;
import cleaner.brk.security5.util.MemoryUtil;
import cleaner.brk.security5.util.ProcessMonitor;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.view.CircleProgressBar;
import cleaner.brk.security5.view.PowerBoostProgressBar;

import de.greenrobot.event.EventBus;

/**
 * @Description: A running service with a permanent notification, which shows the toolbar in the system notification bar.
 */
public class ForegroundToolBarService extends Service {

    private int boostPercent;
    private int storagePercent;
    /**
     * CPU reading from the previous refresh; a different value makes drawCpuCircle invalidate the
     * circle before capturing it.
     */
    private int lastCpuPercent;

    /**
     * Battery percentage from the previous refresh. Together with batteryBitmap it lets the
     * battery bar be re-rendered only when the value changes.
     */
    private int lastBatteryPercent;
    private Bitmap batteryBitmap;
    /**
     * Set by showNotification and reused by every refresh; while it is null, refreshes still build
     * views but post nothing.
     */
    private NotificationCompat.Builder builder;
    /**
     * Inflated on the first build and reused for every bitmap render after that.
     */
    private View viewNotify;


    public ForegroundToolBarService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up the notification after a short delay.
        TaskScheduler.schedule(500, new Runnable() {
            @Override
            public void run() {
                // Registration happens only inside this delayed task, so screen events posted
                // during the first 500 ms are not received.
                showNotification(true);
                scheduleUpdates();
                EventBus.getDefault().register(ForegroundToolBarService.this);
            }
        });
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
        // Unregistering and cancelling first keeps this instance from handling events or
        // refreshing once it is gone.
        EventBus.getDefault().unregister(this);
        cancelUpdates();
        // Then asks the system to start a new instance of this service.
        this.startService(new Intent(this, ForegroundToolBarService.class));
    }

    /**
     * ScreenOffEvent pauses the refresh; ScreenOnEvent resumes it with the same Runnable.
     */
    public void onEventMainThread(ScreenOffEvent event) {
        cancelUpdates();
    }

    public void onEventMainThread(ScreenOnEvent event) {
        scheduleUpdates();
    }

    /**
     * Notification form: Permanent
     */
    private void showNotification(boolean isShow) {
        // Passing false only drops the foreground state and removes its notification. The true
        // branch creates the Builder that later refreshes reuse.
        if (isShow) {
            Resources res = ApplicationEx.getInstance().getResources();
            // Tapping the notification body opens MainActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, IntentUtils.createActivityStartIntent(this, MainActivity.class), 0);
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ico_notify_small)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                    .setContentTitle(res.getText(R.string.app_name))
                    .setContentIntent(contentIntent);
            builder.setContent(buildRemoteViews());
            builder.setPriority(Notification.PRIORITY_MAX);
            Notification notification = builder.getNotification();
            // The ongoing and no-clear flags keep the notification from being swiped or cleared
            // away.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            // The id is 2 when the current language is Turkish and 1 otherwise. The refresh uses
            // the same expression, so it replaces this notification as long as the language does
            // not change.
            startForeground(LocaleManager.get().getLanguage().equals("tr") ? 2 : 1, notification);
        } else {
            stopForeground(true);
        }
    }

    /**
     * Created once and then kept, so that cancelUpdates removes the same Runnable that
     * scheduleUpdates posted.
     */
    private Runnable updateTask;

    private void scheduleUpdates() {
        if (updateTask == null) {
            updateTask = new Runnable() {
                @Override
                public void run() {
                    // Views are rebuilt on every tick, even before showNotification has set the
                    // builder; only the posting is skipped.
                    RemoteViews contentView = buildRemoteViews();
                    if (builder != null) {
                        builder.setContent(contentView);
                        builder.setPriority(Notification.PRIORITY_MAX);
                        Notification notification = builder.getNotification();
                        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                        startForeground(LocaleManager.get().getLanguage().equals("tr") ? 2 : 1, notification);
                    }
                }
            };
        }
        // Runs at once and then every 8000 ms; each screen-on event posts the stored Runnable
        // again.
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 8000, updateTask);
    }

    private void cancelUpdates() {
        TaskScheduler.removeScheduledTask(updateTask);
    }

    private final int promoIntervalMillis = 12 * 3600 * 1000;
    /**
     * 30 minutes in milliseconds (30 × 60 × 1000 = 1,800,000). It is the cooldown used by the
     * boost, clean and CPU checks.
     */
    private final int cooldownMillis = 30 * 60 * 1000;

    /**
     * Picks the normal or the alert color pair, sets the progress and a 4 dp stroke, and lays the
     * bar out in a fixed 67 × 58 dp box shifted 4 dp upward. It then captures the bar into a
     * Bitmap. viewNotify must already be inflated, which buildRemoteViews ensures before calling
     * this.
     */
    private Bitmap drawCpuCircle(int progress, boolean normal, boolean update) {
        CircleProgressBar cpuUsageBar = (CircleProgressBar) viewNotify.findViewById(R.id.tv_cpu_usage_progress);
        cpuUsageBar.setCirclePaintColor(normal ? ResourceUtils.getColor(R.color.color_FF00C8C3) : ResourceUtils.getColor(R.color.color_FFFD5B5B));
        cpuUsageBar.setCircleProgressBgColor(normal ? ResourceUtils.getColor(R.color.color_3D56B2BA) : ResourceUtils.getColor(R.color.color_3DE5466C));
        cpuUsageBar.setProgress(progress);
        cpuUsageBar.setCircleWidth(ScreenUtils.dp2Px(4));
        cpuUsageBar.layout(0, ScreenUtils.dp2Px(-4), ScreenUtils.dp2Px(67), ScreenUtils.dp2Px(54));
        cpuUsageBar.setDrawingCacheEnabled(true);
        // update is false when the CPU reading matches the previous refresh, so the circle is
        // redrawn only when the value changed.
        if (update) {
            cpuUsageBar.invalidate();
        }
        // The Bitmap is taken from the cache before the cache is destroyed, and caching is
        // switched off again for the next call.
        Bitmap cacheBitmap = Bitmap.createBitmap(cpuUsageBar.getDrawingCache(true));
        cpuUsageBar.destroyDrawingCache();
        cpuUsageBar.setDrawingCacheEnabled(false);

        return cacheBitmap;
    }

    /**
     * Builds the toolbar notification views. RemoteViews only support simple views, so the
     * battery and CPU indicators are drawn from an inflated layout into bitmaps.
     */
    private RemoteViews buildRemoteViews() {
        // Refreshes the locale first so that the label strings set below resolve in the current
        // language.
        LocaleManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                R.layout.layout_foreground_tool_circle_bar_black);

        if (viewNotify == null) {
            viewNotify = LayoutInflater.from(this).inflate(R.layout.layout_notify_inflate_view, null);
        }

        // Boost
        long maxMemory = MemoryUtil.total();
        // Used percent = used × 100 / total. For example, a total of 4000 and 1000 available gives
        // 3000 × 100 / 4000 = 75. A total of zero leaves the percent at 0.
        long usedMemory = maxMemory - MemoryUtil.available();
        int suppressedMemLoad = AppPrefs.getKeepBoostPromotion();
        int boostPercent = 0;
        if (maxMemory != 0) {
            boostPercent = (int) ((usedMemory * 100) / maxMemory);
            // A non-zero stored value caps the shown percent; with a reading of 75 and a stored
            // 60, the result is 60.
            if (suppressedMemLoad != 0) {
                boostPercent = Math.min(boostPercent, suppressedMemLoad) + ((int) (Math.random() * 1));
            }
        }

        boolean boostNormal = true;
        // Boost can turn red only when the percent reaches BoostCardPage.boostThreshold and the
        // last boost is at least 30 minutes old.
        if (boostPercent >= BoostCardPage.boostThreshold) {
            long lastCleanBoostTime = AppPrefs.getLong("last_boost_time", 0);
            if ((System.currentTimeMillis() - lastCleanBoostTime) < cooldownMillis) {
                boostNormal = true;
            } else {
                boostNormal = false;
            }
        }

        long lastToolbarBoostActionTime = AppPrefs.getLong("toolbar_boost_action_time", 0);
        // Even then it stays normal if the toolbar boost button was used today.
        if (boostNormal || DateUtils.isToday(lastToolbarBoostActionTime)) {
            boostNormal = true;
        } else {
            boostNormal = false;
        }

        remoteViews.setImageViewResource(R.id.iv_toolbar_boost, boostNormal ? R.drawable.ico_toolbar_boost_normal : R.drawable.ico_toolbar_boost_red);
        // Resource 0 clears the warning badge.
        remoteViews.setImageViewResource(R.id.iv_toolbar_boost_warn, boostNormal ? 0 : R.drawable.ico_toolbar_warn);
        this.boostPercent = boostPercent;

        // Battery
        boolean batteryNormal = true;
        if (CleanCache.ignoredItems.size() != 0) {
            long lastBatterySaveTime = AppPrefs.getLong("last_battery_save", 0);
            if ((System.currentTimeMillis() - lastBatterySaveTime) < cooldownMillis) {
                batteryNormal = true;
            } else {
                batteryNormal = false;
            }
        }

        lastToolbarBoostActionTime = AppPrefs.getLong("toolbar_boost_action_time", 0);
        if (batteryNormal || !boostNormal || (System.currentTimeMillis() - lastToolbarBoostActionTime) <= cooldownMillis) {
            batteryNormal = true;
        } else {
            batteryNormal = false;
        }

        long lastToolbarBatteryActionTime = AppPrefs.getLong("toolbar_battery_action_time", 0);
        if (batteryNormal || DateUtils.isToday(lastToolbarBatteryActionTime)) {
            batteryNormal = true;
        } else {
            batteryNormal = false;
        }

        // Reuses the cached battery bitmap unless the percentage changed or nothing is cached yet.
        Bitmap sourceBitmap = this.batteryBitmap;
        int battery = BatteryMonitor.availBatteryPercent();
        if (lastBatteryPercent != battery || this.batteryBitmap == null) {
            // Battery progress
            View batteryView = viewNotify.findViewById(R.id.rel_battery_view);
            PowerBoostProgressBar batteryProgressBar = (PowerBoostProgressBar) batteryView.findViewById(R.id.battery_progress);
            batteryProgressBar.setMaxProgress(100);
            // Below 30 % the bar uses the alert color; the toolbar battery icon set below follows
            // the same threshold.
            if (battery < 30) {
                batteryProgressBar.setProgressColor(ResourceUtils.getColor(R.color.color_7AFD5B5B));
            } else {
                batteryProgressBar.setProgressColor(ResourceUtils.getColor(R.color.color_7A00C858));

            }
            batteryProgressBar.setProgress(battery);

            // UNSPECIFIED specs let the view take its natural size, and the layout call then
            // applies that size so the drawing cache has real dimensions.
            int widthBattery = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightBattery = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            batteryView.measure(widthBattery, heightBattery);
            batteryView.layout(0, 0, batteryView.getMeasuredWidth(),
                    batteryView.getMeasuredHeight());
            batteryView.invalidate();
            batteryView.buildDrawingCache();
            sourceBitmap = batteryView.getDrawingCache();
            this.batteryBitmap = sourceBitmap;
        }
        // Stored on every refresh so that the next one compares against this reading.
        lastBatteryPercent = battery;
        remoteViews.setImageViewResource(R.id.iv_toolbar_battery, battery < 30 ? R.drawable.ico_toolbar_battery_red : R.drawable.ico_toolbar_battery_normal);

        if (sourceBitmap != null) {
            remoteViews.setImageViewBitmap(R.id.iv_battery_progress, sourceBitmap);
        }

        // Clean
        int storage = (int) ScreenUtils.storagePercent();
        boolean storageNormal = true;
        // Clean can turn red only when storage use is at least 30 % and the last junk clean is two
        // hours (7,200,000 ms) or more in the past.
        if (ScreenUtils.storagePercent() >= 30f) {
            long lastCleanJunkTime = AppPrefs.getLong("last_junk_clean", 0);
            if ((System.currentTimeMillis() - lastCleanJunkTime) < 7200000L) {
                storageNormal = true;
            } else {
                storageNormal = false;
            }
        }

        lastToolbarBoostActionTime = AppPrefs.getLong("toolbar_boost_action_time", 0);
        // A red boost icon forces clean back to normal, so those two never warn together. A
        // toolbar boost action within the last 30 minutes does the same.
        if (storageNormal || !boostNormal || (System.currentTimeMillis() - lastToolbarBoostActionTime) <= cooldownMillis) {
            storageNormal = true;
        } else {
            storageNormal = false;
        }

        long lastToolbarCleanActionTime = AppPrefs.getLong("toolbar_clean_action_time", 0);
        // A toolbar clean action earlier today also keeps the icon normal.
        if (storageNormal || DateUtils.isToday(lastToolbarCleanActionTime)) {
            storageNormal = true;
        } else {
            storageNormal = false;
        }

        remoteViews.setImageViewResource(R.id.iv_toolbar_clean, storageNormal ? R.drawable.ico_toolbar_clean_normal : R.drawable.ico_toolbar_clean_red);
        remoteViews.setImageViewResource(R.id.iv_toolbar_clean_warn, storageNormal ? 0 : R.drawable.ico_toolbar_warn);
        this.storagePercent = storage;

        // CPU
        int cpu = ProcessMonitor.getRealTimeCpuInfoWithFilter();
        // CPU is normal below 70 %, or within 30 minutes of the last recorded heavy-usage time.
        // For example, 85 % with heavy usage noted 10 minutes ago still shows normal.
        boolean cpuNormal = (cpu < 70
                || (System.currentTimeMillis() - AppPrefs.getLong("last_cpu_much_usage_time", 0)) < cooldownMillis);

        // Passes whether the reading changed, so drawCpuCircle skips invalidation when it did not.
        Bitmap cpuCircle = drawCpuCircle(cpu, cpuNormal, !(lastCpuPercent == cpu));

        remoteViews.setImageViewBitmap(R.id.iv_toolbar_cpu_circle, cpuCircle);

        boolean isTurkish = LocaleManager.get().getLanguage().equals("tr");
        remoteViews.setTextViewText(R.id.tv_cpu_percent, FileSizeFormatter.formatLocaleInteger(cpu));
        remoteViews.setTextColor(R.id.tv_cpu_percent, getResources().getColor(cpuNormal?R.color.color_FF00C8C3:R.color.color_FFFD5B5B));
        remoteViews.setImageViewResource(R.id.iv_toolbar_cpu_warn, cpuNormal ? 0 : R.drawable.ico_toolbar_warn);
        // The percent sign goes into one of two text views depending on whether the language is
        // Turkish; the other view gets null text.
        remoteViews.setTextViewText(R.id.tv_precent_unit_language_tr,isTurkish?"%":null);
        remoteViews.setTextViewText(R.id.tv_precent_unit_language_others,isTurkish?null:"%");
        remoteViews.setTextColor(R.id.tv_precent_unit_language_tr, getResources().getColor(cpuNormal?R.color.color_FF00C8C3:R.color.color_FFFD5B5B));
        remoteViews.setTextColor(R.id.tv_precent_unit_language_others, getResources().getColor(cpuNormal?R.color.color_FF00C8C3:R.color.color_FFFD5B5B));

        // Saved for the change check on the next refresh.
        this.lastCpuPercent = cpu;

        //Network
        String[] netSpeed = NetworkSpeedManager.instance().getTotalNetworkSpeedString();
        // Index 0 is shown as the download speed and index 1 as the upload speed.
        remoteViews.setTextViewText(R.id.tv_toolbar_down_speed, netSpeed[0]);
        remoteViews.setTextViewText(R.id.tv_toolbar_up_speed, netSpeed[1]);

        remoteViews.setTextViewText(R.id.tv_boost, ResourceUtils.getString(R.string.toolbar_boost));
        remoteViews.setTextViewText(R.id.tv_cpu, ResourceUtils.getString(R.string.toolbar_cpu));
        remoteViews.setTextViewText(R.id.tv_clean, ResourceUtils.getString(R.string.toolbar_clean));
        remoteViews.setTextViewText(R.id.tv_battery, ResourceUtils.getString(R.string.toolbar_battery));

        // Each section fires its own broadcast action with its own request code, 1 to 6.
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per action and code and replaces its extras
        // on each refresh.
        Intent intent = new Intent("cleaner.brk.security5.action.BOOST");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.layout_boost, pendingIntent);

        int temperature = ChargingTimeEstimator.getDeviceTemperature(this);

        Intent intentCpu = new Intent("cleaner.brk.security5.action.CPU");
        // The temperature read during this refresh goes along as org_temperature, so the stored
        // intent always carries the latest value.
        intentCpu.putExtra("org_temperature", temperature);
        pendingIntent = PendingIntent.getBroadcast(this, 2, intentCpu,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.layout_cpu, pendingIntent);

        intent = new Intent("cleaner.brk.security5.action.CLEAN");
        pendingIntent = PendingIntent.getBroadcast(this, 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.layout_clean, pendingIntent);

        intent = new Intent("cleaner.brk.security5.action.SECURITY_SCAN");
        pendingIntent = PendingIntent.getBroadcast(this, 4, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.layout_security, pendingIntent);

        intent = new Intent("cleaner.brk.security5.action.BATTERY");
        pendingIntent = PendingIntent.getBroadcast(this, 5, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.layout_battery, pendingIntent);

        intent = new Intent("cleaner.brk.security5.action.NETWORK");
        pendingIntent = PendingIntent.getBroadcast(this, 6, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.layout_network, pendingIntent);

        return remoteViews;
    }
}
