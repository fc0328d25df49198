/*
 * Builds and posts the app-update notification inside a task scheduled by
 * NotificationSender.sendAppUpdateNotification. Tapping it sends a broadcast carrying the update
 * URL and store flag, instead of opening an activity.
 */
package cleaner.brk.security5.manager;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.Statistics;

/**
 * Reads the sender's package-private context and notificationManager, so it depends on
 * NotificationSender having been constructed first.
 */
class UpdateNotifyRunnable implements Runnable {
    final NotificationSender sender;
    final com.b.a.a.b_2 info;

    UpdateNotifyRunnable(NotificationSender sender, com.b.a.a.b_2 info) {
        this.sender = sender;
        this.info = info;
    }

    @Override
    public void run() {
        // The check time is saved first, before anything is built, so it is recorded on every run.
        AppPrefs.setLong("last_check_notify_time", System.currentTimeMillis());

        // The tap is delivered as a broadcast with this action, so a receiver registered for it
        // must read isGooglePlay and updateUrl.
        Intent updateIntent = new Intent("cleaner.brk.security5.action.update");
        String url = info.getUrl();
        updateIntent.putExtra("isGooglePlay", info.isGooglePlay());
        updateIntent.putExtra("updateUrl", url);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(sender.context, (int) System.currentTimeMillis(), updateIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteViews.setTextViewText(R.id.tv_notification_content, ResourceUtils.getString(R.string.notify_update_found_title));
        remoteViews.setTextViewText(R.id.tv_action, ResourceUtils.getString(R.string.notification_update));
        remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ic_security_center);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(sender.context)
                .setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true)
                .setContent(remoteViews)
                .setContentIntent(pendingIntent);

        Statistics.onStartSession(ApplicationEx.getInstance());
        Statistics.logEvent("升级提示-通知栏");
        Statistics.onEndSession(ApplicationEx.getInstance());

        // Id 256 is fixed, so a repeated update prompt replaces the one already shown.
        sender.notificationManager.notify(256, builder.build());
    }
}
