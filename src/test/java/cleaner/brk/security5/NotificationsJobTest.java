/*
 * Starts the notifier, then checks each notification id opens its page. Alarms arrive by
 * broadcast, battery by a sticky ACTION_BATTERY_CHANGED, the drain prompt through
 * NotificationSender, and heavy traffic through EventBus. assertOpens waits for the notification,
 * fires its content PendingIntent and compares the started activity's class. NotificationRulesTest
 * imports alarm from here.
 */
package cleaner.brk.security5;

import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;

import cleaner.brk.security5.activity.*;
import cleaner.brk.security5.manager.*;
import cleaner.brk.security5.model.events.HighTrafficAppEvent;
import cleaner.brk.security5.model.events.JunkPreScanEvent;
import cleaner.brk.security5.model.pojo.AppSpeed;

import org.junit.Before;
import org.junit.Test;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alarm and event notifications, each opening its page. */
public class NotificationsJobTest extends BackgroundJobTest {

    @Before
    public void startNotifier() throws Exception {
        // Created by LionWorkService on the device. The pre-scan of the app's start would take the
        // day's only junk prompt once the main looper runs, so the test's pre-scan result goes first.
        ActiveNotificationManager.getInstance();
        // 50L << 20 is 52,428,800 bytes, 50 MiB.
        EventBus.getDefault().post(new JunkPreScanEvent(50L << 20));
        // Polls every 10 ms, for at most 60 s, until the notifier records the junk prompt's time.
        for (long end = System.currentTimeMillis() + 60000;
                AppPrefs.getLong("last_pre_scan_junk_notify_time", 0) == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        install("com.example.notes", "Notes", false);
    }

    @Test
    public void postsEachNotificationThatOpensItsPage() throws Exception {
        assertOpens(8192, JunkCleanActivity.class);
        alarm(16);
        assertOpens(16, BoostResultActivity.class);
        alarm(32);
        assertOpens(32, BatterySaveActivity.class);
        // Level 20 of scale 100, a 20% battery; sticky, so later reads of the battery state get
        // it.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertOpens(128, BatterySaveActivity.class);
        Intent scan = assertOpens(2048, SecurityScanActivity.class);
        assertEquals(16, scan.getIntExtra("scan_type", 0));
        assertEquals("com.example.notes", scan.getStringExtra("package_name"));
        NotificationSender.getInstance().sendBatteryDrainFastNotification("com.example.notes");
        assertOpens(512, BatteryInstantActivity.class);
        EventBus.getDefault().post(new HighTrafficAppEvent(new AppSpeed("com.example.notes", 900000, 1000)));
        assertOpens(1024, NetworkStatusActivity.class);
    }

    /**
     * The alarm type travels as an int extra on the app's alarm action.
     */
    static void alarm(int type) {
        app().sendBroadcast(new Intent("cleaner.brk.security5.action.alarm").putExtra("alarm_type", type));
    }

    /** Waits for the notification, taps it and returns the page it opened. */
    static Intent assertOpens(int id, Class<?> page) throws Exception {
        settleUntil(() -> notification(id) != null);
        Notification n = notification(id);
        assertNotNull("notification " + id, n);
        // Sending the content intent plays the tap on the notification.
        n.contentIntent.send();
        // The PendingIntent's start may come later, so the test waits before taking the next
        // started activity.
        settleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent opened = nextStarted();
        assertEquals(page.getName(), opened.getComponent().getClassName());
        return opened;
    }
}
