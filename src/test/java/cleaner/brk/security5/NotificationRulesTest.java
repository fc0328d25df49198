package cleaner.brk.security5;

import android.content.Intent;
import android.os.BatteryManager;

import cleaner.brk.security5.manager.*;
import cleaner.brk.security5.model.events.HighTrafficAppEvent;
import cleaner.brk.security5.model.pojo.AppSpeed;

import org.junit.Test;

import de.greenrobot.event.EventBus;

import static cleaner.brk.security5.NotificationsJobTest.alarm;
import static org.junit.Assert.*;

/** In a JVM of its own (the notifier keeps the first app's NotificationManager): what posts nothing. */
public class NotificationRulesTest extends BackgroundJobTest {

    /**
     * A bandwidth hog that is no installed app, and the daily limits: no boost or
     * battery prompt after a boost or save today, no drain prompt after three today. The new app's
     * prompt still posts.
     */
    @Test
    public void postsNothingForUnknownAppsOrOverTheDailyLimits() throws Exception {
        ActiveNotificationManager.getInstance();
        EventBus.getDefault().post(new HighTrafficAppEvent(new AppSpeed("android.uid.system", 900000, 1000)));
        long now = System.currentTimeMillis();
        AppPrefs.setLong("last_boost_time", now);
        AppPrefs.setLong("last_battery_save", now);
        AppPrefs.setInt("notification_battery_drain_count", 3);
        AppPrefs.setLong("last_notification_battery_drain_time", now);
        install("com.example.notes", "Notes", false);
        alarm(16);
        alarm(32);
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100));
        NotificationSender.getInstance().sendBatteryDrainFastNotification("com.example.notes");
        settleUntil(() -> notification(2048) != null);
        assertNotNull(notification(2048));
        settle(1000);
        for (int id : new int[]{1024, 16, 32, 128, 512}) {
            assertNull("notification " + id, notification(id));
        }
    }
}
