/*
 * The tests set memory, storage and battery state through Robolectric shadows and EventBus, then
 * build ForegroundToolBarService. Each waits for the notification the service posts in the
 * foreground, renders it into a View and compares the drawable ids of its image views. One test
 * then clicks the six button layouts in turn and checks which activity each one starts. Two tests
 * wait for a second, refreshed notification: one checks that the low-battery icon survives the
 * refresh, the other that a destroyed service posts nothing more.
 */
package cleaner.brk.security5;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import cleaner.brk.security5.activity.*;
import cleaner.brk.security5.manager.BatteryMonitor;
import cleaner.brk.security5.model.events.BatteryInfo;
import cleaner.brk.security5.service.ForegroundToolBarService;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar notification shows the device state and its six buttons open their pages. */
public class ToolbarJobTest extends BackgroundJobTest {

    @Test
    public void postsToolbarWhoseButtonsOpenTheirPages() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4000L << 20 is 4000 MiB in all and 800L << 20 is 800 MiB free, so 3200 of 4000 MiB are
        // in use, the 80 % named by the boost assertion.
        memory.totalMem = 4000L << 20;
        memory.availMem = 800L << 20;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Because the broadcast is sticky, a receiver registered later for ACTION_BATTERY_CHANGED
        // still gets level 80 of scale 100.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        EventBus.getDefault().post(new BatteryInfo(80, false, -1).setScale(100)); // as the app's receiver does, which only the first test's app has
        settleUntil(() -> BatteryMonitor.availBatteryPercent() == 80);
        ForegroundToolBarService service = Robolectric.buildService(ForegroundToolBarService.class).create().get();
        // A lambda cannot assign a local variable, so the one-element array carries the
        // notification it found out of the wait.
        Notification[] posted = new Notification[1];
        // The wait also requires the normal battery icon, so a notification rendered before the 80
        // % level was taken in does not end it.
        settleUntil(() -> (posted[0] = shadowOf(service).getLastForegroundNotification()) != null
                && imageOf(render(posted[0]), R.id.iv_toolbar_battery) == R.drawable.ico_toolbar_battery_normal);

        Notification n = posted[0];
        // FLAG_ONGOING_EVENT is one bit of flags, so it is tested with a mask, not with equality.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View bar = render(n);
        assertEquals("memory at 80 %, never boosted", R.drawable.ico_toolbar_boost_red, imageOf(bar, R.id.iv_toolbar_boost));
        assertEquals(R.drawable.ico_toolbar_warn, imageOf(bar, R.id.iv_toolbar_boost_warn));
        assertEquals("battery at 80 %", R.drawable.ico_toolbar_battery_normal, imageOf(bar, R.id.iv_toolbar_battery));
        // String.matches must fit the whole text, so the CPU field has to be digits only, such as
        // 37, with no sign after it.
        assertTrue(((TextView) bar.findViewById(R.id.tv_cpu_percent)).getText().toString().matches("\\d+"));
        assertTrue(((TextView) bar.findViewById(R.id.tv_toolbar_down_speed)).getText().length() > 0);

        // buttons and pages are parallel arrays: the layout at index i must open the class at
        // index i; for example, layout_cpu opens CpuUsageListActivity.
        int[] buttons = {R.id.layout_boost, R.id.layout_cpu, R.id.layout_clean, R.id.layout_security, R.id.layout_battery, R.id.layout_network};
        Class<?>[] pages = {BoostResultActivity.class, CpuUsageListActivity.class, JunkCleanActivity.class,
                SecurityScanActivity.class, BatterySaveActivity.class, NetworkStatusActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            bar.findViewById(buttons[i]).performClick();
            // The wait ends on any started intent, and the class check that follows ties that
            // intent to this button.
            settleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
            assertEquals(pages[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    /** A device that reports no memory size; the boost button stays calm, the storage warning shows. */
    @Test
    public void toleratesUnknownMemorySize() throws Exception {
        // An empty MemoryInfo leaves totalMem and availMem at 0, so the service sees no memory
        // size; the boost icon must still come out normal.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(new ActivityManager.MemoryInfo());
        // The arguments are the block count, free blocks and available blocks: 300 of 1000 free
        // leaves 700 used, the 70 % named by the clean assertion.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 300);
        ForegroundToolBarService service = Robolectric.buildService(ForegroundToolBarService.class).create().get();
        settleUntil(() -> shadowOf(service).getLastForegroundNotification() != null);
        View bar = render(shadowOf(service).getLastForegroundNotification());
        assertEquals(R.drawable.ico_toolbar_boost_normal, imageOf(bar, R.id.iv_toolbar_boost));
        assertEquals("storage at 70 %, never cleaned", R.drawable.ico_toolbar_clean_red, imageOf(bar, R.id.iv_toolbar_clean));
    }

    @Test
    public void lowBatteryIconStaysRedOnRefresh() throws Exception {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 25).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // A level of 25 of 100 must give the red battery icon, unlike the level of 80 in the first
        // test.
        EventBus.getDefault().post(new BatteryInfo(25, false, -1).setScale(100));
        settleUntil(() -> BatteryMonitor.availBatteryPercent() == 25);
        ForegroundToolBarService service = Robolectric.buildService(ForegroundToolBarService.class).create().get();
        settleUntil(() -> shadowOf(service).getLastForegroundNotification() != null);
        // Keeping this notification lets the next wait spot a refresh by identity, since the level
        // stays the same.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        settleUntil(() -> shadowOf(service).getLastForegroundNotification() != shown); // a refresh at the same level
        View bar = render(shadowOf(service).getLastForegroundNotification());
        assertEquals(R.drawable.ico_toolbar_battery_red, imageOf(bar, R.id.iv_toolbar_battery));
    }

    @Test
    public void destroyedToolbarServiceRefreshesNoMore() throws Exception {
        // The controller is kept, not only the service, so the test can destroy the service later.
        ServiceController<ForegroundToolBarService> old = Robolectric.buildService(ForegroundToolBarService.class).create();
        settleUntil(() -> shadowOf(old.get()).getLastForegroundNotification() != null);
        old.destroy();
        // This is taken right after destroy; if the old service went on refreshing, its shadow's
        // last notification would differ from this one by the end.
        Notification last = shadowOf(old.get()).getLastForegroundNotification();
        ForegroundToolBarService next = Robolectric.buildService(ForegroundToolBarService.class).create().get(); // as the system restarts it
        settleUntil(() -> shadowOf(next).getLastForegroundNotification() != null);
        Notification shown = shadowOf(next).getLastForegroundNotification();
        settleUntil(() -> shadowOf(next).getLastForegroundNotification() != shown); // the new one's first refresh, after the old one's was due
        // One more second gives any late refresh from the old service time to land before the
        // identity check.
        settle(1000);
        // assertSame compares references, so even an equal notification posted again would fail.
        assertSame(last, shadowOf(old.get()).getLastForegroundNotification());
    }
}
