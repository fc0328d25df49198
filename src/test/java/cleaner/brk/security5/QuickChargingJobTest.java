package cleaner.brk.security5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;

import cleaner.brk.security5.activity.QuickChargingActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.service.LionWorkService;
import cleaner.brk.security5.util.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class QuickChargingJobTest extends AppTest {

    private static Intent battery(int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_LEVEL, 40);
    }

    private static Intent startedCharging() {
        for (Intent started; (started = nextStarted()) != null; ) {
            if (QuickChargingActivity.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void plugInOnLockScreenShowsChargingScreenUntilDisabled() {
        AppPrefs.setBoolean("quick_charging_enable", true);
        BatteryManager bm = (BatteryManager) app().getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 40);
        shadowOf(bm).setChargeTimeRemaining(90 * 60000L);
        Robolectric.buildService(LionWorkService.class).create();
        settle(2000);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        settle(500);

        Intent intent = startedCharging();
        assertNotNull(intent);
        // the bubbles rise again and again while charging: frames run only as settle moves the clock
        ShadowChoreographer.setPaused(true);
        String before = DateUtils.formatTimeWithStyle(System.currentTimeMillis(), "HH:mm");
        QuickChargingActivity activity = Robolectric.buildActivity(QuickChargingActivity.class, intent).setup().get();
        settle(1500);
        assertEquals("40", text(activity, R.id.tv_battery_percent));
        assertEquals("01h 30min", text(activity, R.id.tv_charging_time_left));
        String clock = text(activity, R.id.tv_time);
        assertTrue(clock.equals(before) || clock.equals(DateUtils.formatTimeWithStyle(System.currentTimeMillis(), "HH:mm")));

        activity.findViewById(R.id.layout_quick_charging_more).performClick();
        activity.findViewById(R.id.layout_menu_quick_charging_disable).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(200);
        assertFalse(AppPrefs.getBoolean("quick_charging_enable", true));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_quick_charging_more).getVisibility());
        app().sendBroadcast(new Intent("action_finish_quick_charging"));
        settle(200);
        assertTrue(activity.isFinishing());

        // unplugged, then plugged again with a broadcast that lacks the scale: no screen now
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0).putExtra(BatteryManager.EXTRA_SCALE, 100));
        app().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        settle(500);
        assertNull(startedCharging());
    }
}
