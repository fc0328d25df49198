/*
 * Builds and posts custom-layout notifications for boost, battery, temperature, Wi-Fi, new-app,
 * junk, bandwidth, CPU and update prompts. Each sender fills a RemoteViews layout with localized
 * strings, attaches a one-shot PendingIntent to a target screen, logs a Statistics event wrapped
 * in a session, and posts under its own fixed id. Several senders keep per-day counters or
 * timestamps in AppPrefs to limit how often they fire. The shared context and notificationManager
 * fields are also read by UpdateNotifyRunnable, which builds the update prompt.
 */
package cleaner.brk.security5.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import cleaner.brk.security5.R;
import cleaner.brk.security5.activity.BatteryInstantActivity;
import cleaner.brk.security5.activity.BatterySaveActivity;
import cleaner.brk.security5.activity.BoostResultActivity;
import cleaner.brk.security5.activity.CoolerActivity;
import cleaner.brk.security5.activity.CpuUsageListActivity;
import cleaner.brk.security5.activity.JunkCleanActivity;
import cleaner.brk.security5.activity.NetworkStatusActivity;
import cleaner.brk.security5.activity.SecurityScanActivity;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.pojo.ItemState;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.DateUtils;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.LocaleManager;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.util.StringUtils;
import cleaner.brk.security5.util.SystemUtils;
import cleaner.brk.security5.util.WifiHelper;

import java.util.List;

/**
 * 通知栏入口。
 */
public class NotificationSender {
    /**
     * Application context from ApplicationEx; package-private so UpdateNotifyRunnable can build
     * its PendingIntent and builder from it.
     */
    Context context;
    /**
     * System notification service, fetched once in the constructor and shared by every sender,
     * including UpdateNotifyRunnable.
     */
    NotificationManager notificationManager;
    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static NotificationSender instance = null;

    /**
     * Uses the application context rather than a caller's context, so the instance never holds an
     * activity.
     */
    public NotificationSender() {
        context = ApplicationEx.getInstance();
        notificationManager = (NotificationManager) ApplicationEx.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Double-checked creation: the unsynchronized null check skips the lock once the instance
     * exists, and the second check inside the lock keeps two racing threads from both constructing
     * one.
     */
    public static NotificationSender getInstance() {
        if (instance == null) {
            synchronized (SystemReceiverManager.class) {
                if (instance == null) {
                    instance = new NotificationSender();
                }
            }
        }
        return instance;
    }

    /**
     * Builds and posts the boost prompt inside a task handed to TaskScheduler.run, so the memory
     * scan below happens in that task rather than in the caller.
     */
    public void sendBoostNotification() {

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {

                Intent intent = IntentUtils.createActivityStartIntent(context, BoostResultActivity.class);
                intent.putExtra("parent_type", "加速页面-通知栏");
                intent.putExtra("back_to_main", true);
                // The request code is the current time cast to int, keeping only its low 32 bits.
                // Intents made in different milliseconds therefore get distinct PendingIntents
                // instead of overwriting one. FLAG_ONE_SHOT lets the intent fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                // Refreshes the locale before any ResourceUtils.getString call, so the
                // notification text uses the app's chosen language.
                LocaleManager.updateLocaleIfNeed(ApplicationEx.getInstance());

                RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
                remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_boost);
                remoteViews.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_boost_title));
                remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
                int boostCount = MemoryCleanManager.getInstance().getCanCleanList(true, true).size();
                // The shown count is never below 5: a list of 3 cleanable items still shows 5,
                // while 12 shows 12.
                boostCount = Math.max(5, boostCount);
                // The formatted string goes through Html.fromHtml, so markup in the string
                // resource styles the inserted count.
                remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_boost_content), FileSizeFormatter.formatLocaleInteger(boostCount))));
                setButtonBackground(remoteViews, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
                remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.boost_do_boost));

                // Auto-cancel removes the notification once the user taps it and the content
                // intent is sent.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ico_notify_small)
                        .setAutoCancel(true)
                        .setContent(remoteViews)
                        .setContentIntent(pendingIntent);

                // Every sender wraps its display event in a start/end session pair so the single
                // event is logged as its own session.
                Statistics.onStartSession(ApplicationEx.getInstance());
                Statistics.logEvent("通知栏显示-加速");
                Statistics.onEndSession(ApplicationEx.getInstance());

                // Id 16 is fixed, so a new boost notification replaces one still showing rather
                // than stacking.
                notificationManager.notify(16, builder.build());
            }
        });
    }

    /**
     * Runs directly on the calling thread with no rate limit; the low-battery sender reuses the
     * same target screen but passes a different parent_type extra.
     */
    public void sendOneTapSaveBattery() {
        Intent intent = IntentUtils.createActivityStartIntent(context, BatterySaveActivity.class);
        intent.putExtra("parent_type", "省电页面-通知栏-一键省电");
        intent.putExtra("back_to_main", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        LocaleManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        LocaleManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtils.getString(R.string.notify_save_battery_content));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_save_battery_action));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true)
                .setContent(remoteViews)
                .setContentIntent(pendingIntent);

        Statistics.onStartSession(ApplicationEx.getInstance());
        Statistics.logEvent("通知栏显示-一键省电");
        Statistics.onEndSession(ApplicationEx.getInstance());

        // Posted under id 32, separate from the low-battery prompt's 128, so both can show at
        // once.
        notificationManager.notify(32, builder.build());
    }

    /**
     * The temperature is only formatted into the text. Throttling is time-based rather than a
     * daily count.
     */
    public void sendHighTemperatureNotification(final int temperature) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Fires only when more than 2 * 3600 * 1000 = 7,200,000 ms (two hours) have passed
                // since the stored time. A missing key reads as 0, so the first call always
                // passes.
                if (System.currentTimeMillis() - AppPrefs.getLong("high_temperature_time", 0L) > 2 * 3600 * 1000) {
                    Intent intent = IntentUtils.createActivityStartIntent(context, CoolerActivity.class);
                    intent.putExtra("parent_type", "降温頁面-通知栏");
                    intent.putExtra("back_to_main", true);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    LocaleManager.updateLocaleIfNeed(ApplicationEx.getInstance());

                    RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
                    remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_temperature);
                    remoteViews.setTextViewText(R.id.tv_notification_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_cooler_content), FileSizeFormatter.formatLocaleInteger(temperature))));
                    remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_cooler_action));

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(remoteViews)
                            .setContentIntent(pendingIntent);

                    Statistics.onStartSession(ApplicationEx.getInstance());
                    Statistics.logEvent("通知栏显示-降温通知");
                    Statistics.onEndSession(ApplicationEx.getInstance());


                    notificationManager.notify(64, builder.build());
                    // The timestamp is saved only after posting, so a call that is skipped does
                    // not push the two-hour window further out.
                    AppPrefs.setLong("high_temperature_time", System.currentTimeMillis());
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and allows at most three prompts per calendar day. The quota is
     * taken before anything is built.
     */
    public void sendWifiSecurityCheckNotification(String wifiName) {

        // When the stored time is not today, the counter is reset, so the limit restarts each day.
        if (!DateUtils.isToday(AppPrefs.getLong("last_notification_wifi_check_time", 0L))) {
            AppPrefs.setInt("notification_wifi_check_count", 0);
        }
        final int notifyCount = AppPrefs.getInt("notification_wifi_check_count", 0);
        // Counts 0, 1 and 2 pass and store count+1. For example, a stored 2 becomes 3 and the
        // prompt shows, and the next call reads 3 and returns.
        if (notifyCount <= 2) {
            AppPrefs.setInt("notification_wifi_check_count", notifyCount + 1);
            AppPrefs.setLong("last_notification_wifi_check_time", System.currentTimeMillis());
        } else {
            return;
        }

        Logger.logDebug("wifi","send notify now ...");
        Intent intent = IntentUtils.createActivityStartIntent(context, SecurityScanActivity.class);
        intent.putExtra("scan_type", 1);
        intent.putExtra("parent_type", "安全扫描-WIFI接入通知点击");
        intent.putExtra("back_to_main", true);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_wifi);
        String fixWifiNameString = WifiHelper.convertValidString(wifiName);
        // Names longer than 20 characters keep their first 20 plus "...", so a 25-character SSID
        // becomes 23 characters on screen.
        if (fixWifiNameString.length() > 20)
            fixWifiNameString = fixWifiNameString.substring(0, 20) + "...";
        remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_wifi_check_title), fixWifiNameString)));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, ResourceUtils.getString(R.string.notify_wifi_check_content));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_wifi_check));
        setButtonBackground(remoteViews, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true)
                .setContent(remoteViews)
                .setContentIntent(pendingIntent);

        Statistics.onStartSession(ApplicationEx.getInstance());
        Statistics.logEvent("通知栏显示-WIFI安全扫描");
        Statistics.onEndSession(ApplicationEx.getInstance());

        // Id 8. scan_type 1 in the intent selects the Wi-Fi scan in SecurityScanActivity, as
        // opposed to the 16 used for new apps.
        notificationManager.notify(8, builder.build());
    }

    /**
     * Like sendOneTapSaveBattery but with low-battery strings, its own parent_type and id 128. It
     * has no frequency check of its own.
     */
    public void sendBatteryLowPowerNotification() {
        Intent intent = IntentUtils.createActivityStartIntent(context, BatterySaveActivity.class);
        intent.putExtra("parent_type", "省电页面-通知栏-低电量通知");
        intent.putExtra("back_to_main", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        LocaleManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        LocaleManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtils.getString(R.string.notify_low_battery_content));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_low_battery_action));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true)
                .setContent(remoteViews)
                .setContentIntent(pendingIntent);

        Statistics.onStartSession(ApplicationEx.getInstance());
        Statistics.logEvent("通知栏显示-低电量通知");
        Statistics.onEndSession(ApplicationEx.getInstance());

        notificationManager.notify(128, builder.build());
    }

    /**
     * Scan type 16 plus the package name tell SecurityScanActivity which newly installed app to
     * check.
     */
    public void sendInstalledAppSecurityCheckNotification(final String packageName) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {

                Intent intent = IntentUtils.createActivityStartIntent(context, SecurityScanActivity.class);
                intent.putExtra("scan_type", 16);
                intent.putExtra("package_name", packageName);
                intent.putExtra("parent_type", "安全扫描-新装APP通知点击");
                intent.putExtra("back_to_main", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                // A null view means the package has no resolvable label, in which case nothing is
                // posted or logged.
                RemoteViews remoteViews = buildAppCheckView(packageName);
                if (remoteViews != null) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(remoteViews)
                            .setContentIntent(pendingIntent);

                    Statistics.onStartSession(ApplicationEx.getInstance());
                    Statistics.logEvent("通知栏显示-新装APP安全扫描");
                    Statistics.onEndSession(ApplicationEx.getInstance());

                    notificationManager.notify(2048, builder.build());
                }
            }
        });
    }

    /**
     * measureSize is in bytes and is only shown. A value of zero or less yields no notification,
     * because buildJunkCleanView returns null.
     */
    public void sendJunkCleanNotification(final long measureSize) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {

                Intent intent = IntentUtils.createActivityStartIntent(context, JunkCleanActivity.class);
                intent.putExtra("parent_type", "垃圾清理-预扫描通知点击");
                intent.putExtra("back_to_main", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews remoteViews = buildJunkCleanView(measureSize);
                if (remoteViews != null) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(remoteViews)
                            .setContentIntent(pendingIntent);

                    Statistics.onStartSession(ApplicationEx.getInstance());
                    Statistics.logEvent("通知栏显示-预扫描通知");
                    Statistics.onEndSession(ApplicationEx.getInstance());

                    notificationManager.notify(8192, builder.build());
                }
            }
        });
    }

    /**
     * The locale is refreshed on the calling thread before scheduling. All remaining work,
     * including the timestamp write, happens in UpdateNotifyRunnable.
     */
    public void sendAppUpdateNotification(final com.b.a.a.b_2 info) {
        LocaleManager.updateLocaleIfNeed(context);
        TaskScheduler.run(new UpdateNotifyRunnable(this, info));
    }

    /**
     * Same three-per-day counter scheme as the Wi-Fi prompt, under separate keys. The quota is
     * used up before scheduling, even if the later view build fails for an unnamed package.
     */
    public void sendBatteryDrainFastNotification(final String packageName) {
        final long lastNotifyTime = AppPrefs.getLong("last_notification_battery_drain_time", 0L);
        if (!DateUtils.isToday(lastNotifyTime)) {
            AppPrefs.setInt("notification_battery_drain_count", 0);
        }
        final int notifyCount = AppPrefs.getInt("notification_battery_drain_count", 0);
        if (notifyCount <= 2) {
            AppPrefs.setInt("notification_battery_drain_count", notifyCount + 1);
            AppPrefs.setLong("last_notification_battery_drain_time", System.currentTimeMillis());
        } else {
            return;
        }

        // The package is recorded in prefs by buildBatteryDrainView, and only when its label
        // resolves.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {

                Intent intent = IntentUtils.createActivityStartIntent(context, BatteryInstantActivity.class);
                intent.putExtra("parent_type", "实时耗电-快速耗电通知点击");
                intent.putExtra("back_to_main", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews remoteViews = buildBatteryDrainView(packageName);
                if (remoteViews != null) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(remoteViews)
                            .setContentIntent(pendingIntent);

                    Statistics.onStartSession(ApplicationEx.getInstance());
                    Statistics.logEvent("通知栏显示-快速耗电通知");
                    Statistics.onEndSession(ApplicationEx.getInstance());


                    notificationManager.notify(512, builder.build());
                }
            }
        });
    }

    /**
     * Three-per-day limit under its own keys, checked and charged on the calling thread before the
     * task is scheduled.
     */
    public void sendNetWorkOccupantNotification(final String packageName) {
        final long lastNotifyHighNetworkTime = AppPrefs.getLong("last_notification_network_high_time", 0L);
        if (!DateUtils.isToday(lastNotifyHighNetworkTime)) {
            AppPrefs.setInt("notification_network_high_count", 0);
        }
        final int networkCount = AppPrefs.getInt("notification_network_high_count", 0);
        if (networkCount <= 2) {
            AppPrefs.setInt("notification_network_high_count", networkCount + 1);
            AppPrefs.setLong("last_notification_network_high_time", System.currentTimeMillis());
        } else {
            return;
        }

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {

                Intent intent = IntentUtils.createActivityStartIntent(context, NetworkStatusActivity.class);
                intent.putExtra("parent_type", "实时网速-消耗网络带宽通知点击");
                intent.putExtra("back_to_main", true);
                // Package and time are saved before the view is built, so they are stored even
                // when the label lookup fails and no notification appears.
                AppPrefs.setString("network_high_use_package_name", packageName);
                AppPrefs.setLong("last_high_network_use_time", System.currentTimeMillis());
                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews remoteViews = buildNetworkOccupantView(packageName);
                if (remoteViews == null) {
                    return;
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ico_notify_small)
                        .setAutoCancel(true)
                        .setContent(remoteViews)
                        .setContentIntent(pendingIntent);

                Statistics.onStartSession(ApplicationEx.getInstance());
                Statistics.logEvent("通知栏显示-消耗网络带宽通知");
                Statistics.onEndSession(ApplicationEx.getInstance());

                // Id 1024, separate from the battery-drain prompt's 512, so both can be visible
                // together.
                notificationManager.notify(1024, builder.build());
            }
        });
    }

    /**
     * Picks the app to blame from the cleanable-memory list rather than from CPU figures. Nothing
     * is shown when the list is empty or no non-system entry reports more than 0.
     */
    public void responseHighCpuAlarm() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                List<ItemState> memoryList = MemoryCleanManager.getInstance().getCanCleanList(true, true);
                if (memoryList.size() == 0) {
                    return;
                }
                long maxMemoryValue = 0;
                String cpuAlarmPackageName = "";
                // pick the non-system app that uses the most memory
                for (ItemState itemState : memoryList) {
                    if (!PackageUtil.isSystemApp(itemState.name)) {
                        // The result of getMemorySizebyPid overwrites itemState.memorySize and is
                        // compared below.
                        itemState.memorySize = SystemUtils.getMemorySizebyPid(ApplicationEx.getInstance(), itemState.pid);
                        // Only a strictly larger size replaces the current pick, so on equal sizes
                        // the earlier entry in the list wins.
                        if (itemState.memorySize > maxMemoryValue) {
                            cpuAlarmPackageName = itemState.name;
                            maxMemoryValue = itemState.memorySize;
                        }
                    }
                }
                // The name stays empty when every entry is a system app or reports no memory, and
                // then no notification is sent.
                if (!StringUtils.isEmpty(cpuAlarmPackageName)) {
                    Intent intent = IntentUtils.createActivityStartIntent(context, CpuUsageListActivity.class);
                    intent.putExtra("parent_type", "实时cpu-cpu高耗通知点击");
                    intent.putExtra("back_to_main", true);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    RemoteViews remoteViews = buildCpuAlarmView(cpuAlarmPackageName);
                    if (remoteViews == null) {
                        return;
                    }

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true)
                            .setContent(remoteViews)
                            .setContentIntent(pendingIntent);

                    Statistics.onStartSession(ApplicationEx.getInstance());
                    Statistics.logEvent("通知栏显示-cpu高耗通知");
                    Statistics.onEndSession(ApplicationEx.getInstance());

                    notificationManager.notify(16384, builder.build());
                    // Time and package are saved only after posting; a missing label returns
                    // earlier and leaves the previous values in place.
                    AppPrefs.setLong("last_cpu_much_usage_time", System.currentTimeMillis());
                    AppPrefs.setString("cpu_high_use_package_name", cpuAlarmPackageName);
                }
            }
        });
    }

    /**
     * Returns null when the package has no label, which callers use to skip posting.
     */
    private RemoteViews buildAppCheckView(String packageName) {
        String appName = PackageUtil.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(appName)) {
            return null;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_security);
        remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_app_check_title), appName)));
        remoteViews.setTextViewText(R.id.tv_content, ResourceUtils.getString(R.string.notify_app_check_content));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notify_security_check));
        // RemoteViews applies its actions in order, so this app-icon bitmap replaces the generic
        // security drawable set above.
        remoteViews.setImageViewBitmap(R.id.iv_icon, PackageUtil.getPackageBitmapIcon(packageName));
        return remoteViews;
    }

    /**
     * Formats the size with FileSizeFormatter into the title. A size of zero or less returns null
     * before any resource lookup.
     */
    private RemoteViews buildJunkCleanView(long size) {
        if (size <= 0) {
            return null;
        }
        LocaleManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cleaner);
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.clean));
        setButtonBackground(remoteViews, R.id.tv_action, R.drawable.btn_green_selector_round100dp);
        remoteViews.setTextViewText(R.id.tv_title, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_junk_pre_scan), FileSizeFormatter.formatFileSize(context, size, true))));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setTextViewText(R.id.tv_content, ResourceUtils.getString(R.string.notify_junk_pre_scan_content));

        return remoteViews;
    }

    /**
     * Returns null for packages with no label. Otherwise it records the package and time in prefs
     * as a side effect of building the view.
     */
    private RemoteViews buildBatteryDrainView(String packageName) {

        LocaleManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        String appName = PackageUtil.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(appName)) {
            return null;
        }

        AppPrefs.setString("draining_fast_package_name", packageName);
        AppPrefs.setLong("last_drain_fast_time", System.currentTimeMillis());
        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_battery_harmful_title));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notification_battery_harmful_app_tips), appName)));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setImageViewBitmap(R.id.iv_icon, PackageUtil.getPackageBitmapIcon(packageName));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.stop));
        setButtonBackground(remoteViews, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
        return remoteViews;
    }

    /**
     * Returns null when the package label is empty. The button background is set through setInt
     * directly, matching what setButtonBackground does.
     */
    private RemoteViews buildNetworkOccupantView(String packageName) {

        LocaleManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        String appName = PackageUtil.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(appName)) {
            return null;
        }

        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_network_harmful_title));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_network_harmful_app_tips), appName)));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setImageViewBitmap(R.id.iv_icon, PackageUtil.getPackageBitmapIcon(packageName));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.stop));
        remoteViews.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);

        return remoteViews;
    }

    /**
     * Uses a fixed CPU drawable instead of the app's own icon, and returns null when no label is
     * found.
     */
    private RemoteViews buildCpuAlarmView(String packageName) {

        LocaleManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        String appName = PackageUtil.getNameByPackage(packageName, false);
        if (StringUtils.isEmpty(appName)) {
            return null;
        }

        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteViews.setTextViewText(R.id.tv_title, ResourceUtils.getString(R.string.notify_cpu_harmful_title));
        remoteViews.setTextColor(R.id.tv_title, ResourceUtils.getColor(R.color.color_E04E586A));
        remoteViews.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(ResourceUtils.getString(R.string.notify_cpu_harmful_app_tips), appName)));
        remoteViews.setTextColor(R.id.tv_content, ResourceUtils.getColor(R.color.color_8F4E586A));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cpu);
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.stop));
        remoteViews.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);

        return remoteViews;
    }

    /**
     * RemoteViews cannot reach views directly, so the background is set by naming the view method
     * "setBackgroundResource" for the remote process to call with resId.
     */
    private void setButtonBackground(RemoteViews remoteViews, int buttonId, int resId) {
        remoteViews.setInt(buttonId, "setBackgroundResource", resId);
    }

}
