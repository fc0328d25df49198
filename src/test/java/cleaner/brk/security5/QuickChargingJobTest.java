/*
 * Drives the quick-charging screen end to end. The work service is created so that its receivers
 * register. Screen and sticky battery broadcasts are then sent, and the test waits with
 * settleUntil for the app to start QuickChargingActivity. That started intent builds the activity,
 * whose percent and time-left labels must show the values set on the shadowed BatteryManager. Its
 * disable menu turns off the quick_charging_enable preference. Later phases keep the same process
 * state and show three cases: a broadcast without EXTRA_SCALE opens no screen, a dialer reported
 * in front through usage stats opens none, and the launcher in front does open one.
 */
package cleaner.brk.security5;

import android.app.AlertDialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.View;

import cleaner.brk.security5.activity.QuickChargingActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.BatteryChangeManager;
import cleaner.brk.security5.manager.BatteryStatus;
import cleaner.brk.security5.service.LionWorkService;
import cleaner.brk.security5.util.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class QuickChargingJobTest extends AppTest {

    /**
     * Builds an ACTION_BATTERY_CHANGED intent with a fixed level of 40. Callers add EXTRA_SCALE
     * themselves, because one phase sends the broadcast without it.
     */
    private static Intent battery(int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_LEVEL, 40);
    }

    private static Intent startedCharging() {
        // Takes started intents one at a time until one targets QuickChargingActivity, discarding
        // the unrelated ones before it. Returns null once nextStarted yields null. Since a match
        // is consumed, a later call only sees starts that happened after this one.
        for (Intent started; (started = nextStarted()) != null; ) {
            if (QuickChargingActivity.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void plugInOnLockScreenShowsChargingScreenUntilDisabled() throws Exception {
        // The switch is on before the service starts; the disable menu later turns it off and the
        // final phase turns it back on.
        AppPrefs.setBoolean("quick_charging_enable", true);
        BatteryManager bm = (BatteryManager) app().getSystemService(Context.BATTERY_SERVICE);
        // Capacity 40 and 90 × 60000 = 5,400,000 ms of charge time left are what the screen must
        // later render as "40" and "01h 30min".
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 40);
        shadowOf(bm).setChargeTimeRemaining(90 * 60000L);
        // Only create() runs here; the receivers are registered asynchronously by the service's
        // worker, hence the wait that follows.
        Robolectric.buildService(LionWorkService.class).create();
        // the service's worker registers the battery receiver, then the screen and cover one
        settleUntil(() -> shadowOf(app()).hasReceiverForIntent(new Intent("com.samsung.cover.OPEN")));
        // Screen off first, so that the app already counts the screen as locked when charging
        // starts.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Sent sticky, so a receiver that registers late still gets AC charging at level 40 of
        // scale 100.
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // A one-element array lets the lambda hand back the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        settleUntil(() -> (started[0] = startedCharging()) != null);

        Intent intent = started[0];
        assertNotNull(intent);
        // the bubbles rise again and again while charging: frames run only as settle moves the clock
        ShadowChoreographer.setPaused(true);
        // The clock is read before setup. Settling can move time across a minute boundary, so the
        // assertion below accepts either this time or the time read afterwards.
        String before = DateUtils.formatTimeWithStyle(System.currentTimeMillis(), "HH:mm");
        QuickChargingActivity activity = Robolectric.buildActivity(QuickChargingActivity.class, intent).setup().get();
        // The labels can be filled after setup, so the test waits for both before asserting them.
        settleUntil(() -> "40".equals(text(activity, R.id.tv_battery_percent)) && "01h 30min".equals(text(activity, R.id.tv_charging_time_left)));
        assertEquals("40", text(activity, R.id.tv_battery_percent));
        assertEquals("01h 30min", text(activity, R.id.tv_charging_time_left));
        String clock = text(activity, R.id.tv_time);
        assertTrue(clock.equals(before) || clock.equals(DateUtils.formatTimeWithStyle(System.currentTimeMillis(), "HH:mm")));

        // Overflow, then the disable entry, then the dialog's positive button: only the
        // confirmation commits the change.
        activity.findViewById(R.id.layout_quick_charging_more).performClick();
        activity.findViewById(R.id.layout_menu_quick_charging_disable).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settleUntil(() -> activity.findViewById(R.id.layout_quick_charging_more).getVisibility() == View.GONE);
        // The default of true means a missing key fails the check just as a stored true would.
        assertFalse(AppPrefs.getBoolean("quick_charging_enable", true));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_quick_charging_more).getVisibility());
        // Finishing is driven by this app broadcast, not by the disable menu.
        app().sendBroadcast(new Intent("action_finish_quick_charging"));
        settleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());

        // unplugged, then plugged again with a broadcast that lacks the scale: no screen now
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0).putExtra(BatteryManager.EXTRA_SCALE, 100));
        settleUntil(() -> !BatteryStatus.getInstance().isCharging());
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        settleUntil(() -> BatteryStatus.getInstance().isCharging());
        // The extra half-second of settling gives a late start time to show up before the test
        // asserts that none happened.
        settle(500);
        assertNull(startedCharging());

        // in a call, the dialer in front, the screen going off opens no charging screen
        AppPrefs.setBoolean("quick_charging_enable", true);
        // USER_PRESENT clears the locked state, so the next SCREEN_OFF is a new lock that the app
        // must judge again.
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settleUntil(() -> !BatteryChangeManager.getInstance().isScreenLocked());
        // The dialer gets a 1 ms offset in usage stats; the launcher later gets 2 ms, so it
        // becomes the newer entry.
        inFront("com.example.dialer", new IntentFilter(Intent.ACTION_CALL), 1);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settleUntil(() -> BatteryChangeManager.getInstance().isScreenLocked());
        assertNull(startedCharging());
        // unlocked and plugged in again over the launcher, it opens
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0).putExtra(BatteryManager.EXTRA_SCALE, 100));
        settleUntil(() -> !BatteryStatus.getInstance().isCharging() && !BatteryChangeManager.getInstance().isScreenLocked());
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        inFront("com.android.launcher3", home, 2);
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        settleUntil(() -> (started[0] = startedCharging()) != null);
        assertNotNull(started[0]);
    }

    /** Installs an app whose activity answers the filter and puts it in front, as usage stats tell. */
    private static void inFront(String pkg, IntentFilter filter, long later) {
        install(pkg, pkg, 0, null);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
        // The offset orders successive calls: with later values of 1 and then 2, the second app's
        // lastTimeUsed is newer. Each record's window runs from one second before that moment to
        // one hour after it.
        long now = System.currentTimeMillis() + later;
        shadowOf(app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now + 3600000).setLastTimeUsed(now).build());
    }
}
