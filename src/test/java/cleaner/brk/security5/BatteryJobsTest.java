/*
 * Tests the battery saver, the instant drain list and the ranking against a device built in
 * device(). The battery is at level 50 with a 1,500,000 µAh charge counter (1500 mAh, half of
 * 3000), draws 600 mA and sits at 4000 mV. The ProcessTable shadow plays ps rows for a game and a
 * mail app. Usage stats give the game 2,700,000 ms in the foreground and the mail app 900,000 ms,
 * so the shares are 75 % and 25 %. Every expected power, drain and percentage below follows from
 * these numbers. CleanCache.ignoredItems and the AppPrefs timestamps carry state between the
 * saver's visits.
 */
package cleaner.brk.security5;

import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.activity.*;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.CleanCache;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.IntentUtils;

import com.power.battery.BatteryHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The battery saver, drain list and ranking: a half full 3000 mAh battery at 600 mA and 4 V; a game
 * and a mail app run (found through ps), the game 3/4 of the use.
 */
@Config(shadows = ProcessTable.class)
public class BatteryJobsTest extends AppTest {

    @Before
    public void device() {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000));
        BatteryManager bm = (BatteryManager) app().getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 1500000);
        // A negative CURRENT_NOW means discharging: 600 mA at 4 V is the 2400 mW total, and 600 /
        // 3000 mAh is the 20 %/h drain checked in the drain-list test.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -600000);
        long now = System.currentTimeMillis();
        for (String pkg : new String[]{"com.example.mail", "com.example.game"}) {
            shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                            .setFirstTimeStamp(now - 60000).setLastTimeStamp(now)
                            .setTotalTimeInForeground(pkg.endsWith("game") ? 2700000 : 900000).build());
            // substring(12) drops "com.example.", so the labels are "mail" and "game".
            install(pkg, pkg.substring(12), 0, null);
        }
        ProcessTable.play("u0_a61 2101 12 184320 com.example.game", "u0_a63 2310 1 40960 com.example.mail");
        // ignoredItems is static and filled by the saver, so it is cleared here to keep one test's
        // kept apps from hiding rows in the next.
        CleanCache.ignoredItems.clear();
    }

    private static <T extends Activity> T open(Class<T> cls) {
        // Each screen is opened with "home" as the place it was started from.
        Intent intent = IntentUtils.createActivityStartIntentWithFrom(app(), cls, "home");
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The list's rows, once laid out. */
    private static ListView rows(Activity activity, int list, int count) throws Exception {
        ListView view = activity.findViewById(list);
        // Returns once count rows are laid out, or after the settle timeout; the caller's asserts
        // catch the second case.
        settleUntil(() -> view.getChildCount() == count);
        return view;
    }

    private static TextView cell(Activity activity, int list, int row, int id) {
        return ((ListView) activity.findViewById(list)).getChildAt(row).findViewById(id);
    }

    @Test
    public void saverStopsCheckedKeepsUncheckedAndShowsMinutesGained() throws Exception {
        // A timestamp of 0 means no recent save, so the saver scans and lists apps.
        AppPrefs.setLong("last_battery_save", 0L);
        BatterySaveActivity activity = open(BatterySaveActivity.class);
        ListView list = rows(activity, R.id.battery_list, 2);
        assertEquals(" 75.0%", cell(activity, R.id.battery_list, 0, R.id.consume_value).getText().toString());
        assertEquals(" 25.0%", cell(activity, R.id.battery_list, 1, R.id.consume_value).getText().toString());
        // Row 1 is the mail app (25 %); clicking it unchecks it, so stopping ends only the game.
        list.getChildAt(1).performClick();
        activity.findViewById(R.id.stop_btn).performClick();
        settleUntil(activity::isFinishing);
        assertEquals(Arrays.asList("com.example.mail"), ProcessTable.running());
        // The app left unchecked is recorded as ignored, and it is still running in the process
        // table.
        assertEquals("com.example.mail", CleanCache.ignoredItems.iterator().next().name);
        Intent started = nextStarted();
        int level = (int) started.getLongExtra("intent_data", 0);
        // The result intent carries a long extra that the test accepts only as 1 or 2.
        assertTrue(level >= 1 && level <= 2);
        BatterySaveResultActivity result = Robolectric.buildActivity(BatterySaveResultActivity.class, started).setup().get();
        int minutes = Integer.parseInt(text(result, R.id.tv_extend_value).replaceAll("\\D", ""));
        int base = BatteryHelper.availBatteryTime(app(), level) / 10;
        // The minutes gained must lie 2 to 4 above a tenth of the battery time BatteryHelper gives
        // for that level.
        assertTrue(minutes >= base + 2 && minutes <= base + 4);
        // the next visit lists the app left unchecked
        activity = open(BatterySaveActivity.class);
        // Only the mail app is still running, so the next visit lists one app.
        assertEquals(1, ((ListView) activity.findViewById(R.id.battery_list)).getAdapter().getCount());
    }

    @Test
    public void saverLeftWhileItsListLoadsStopsTheScanningDots() throws Exception {
        // Only create runs, then finish and destroy, so the activity is left while its list is
        // still loading.
        AppPrefs.setLong("last_battery_save", 0L);
        ActivityController<BatterySaveActivity> controller = Robolectric.buildActivity(BatterySaveActivity.class,
                IntentUtils.createActivityStartIntentWithFrom(app(), BatterySaveActivity.class, "home")).create();
        controller.get().finish();
        controller.destroy();
        Field dots = BatterySaveActivity.class.getDeclaredField("dotsTicker");
        dots.setAccessible(true);
        // The private dotsTicker is read by reflection; removeScheduledTask returning false means
        // it was no longer scheduled after destroy.
        assertFalse("the dots still tick", TaskScheduler.removeScheduledTask((Runnable) dots.get(controller.get())));
    }

    @Test
    public void saverWithinHalfAnHourShowsResult() {
        // 300,000 ms is 5 minutes ago, inside the half hour, so the saver finishes at once and
        // starts the result screen with the good-promotion text.
        AppPrefs.setLong("last_battery_save", System.currentTimeMillis() - 300000L);
        assertTrue(open(BatterySaveActivity.class).isFinishing());
        BatterySaveResultActivity result = Robolectric.buildActivity(BatterySaveResultActivity.class, nextStarted()).setup().get();
        assertEquals(app().getString(R.string.battery_result_good_promotion), text(result, R.id.tv_extend_value));
    }

    @Test
    public void drainListShowsPowerAndDrainAndOpensDetail() throws Exception {
        BatteryInstantActivity activity = open(BatteryInstantActivity.class);
        ListView list = rows(activity, R.id.battery_power_list, 2);
        assertEquals("2400.0mW", text(activity, R.id.instant_total_power_value));
        assertEquals("20.00%/h", text(activity, R.id.instant_total_drain_value));
        // The game's 75 % share gives 1800 of the 2400 mW and 15 of the 20 %/h; the mail app's 25
        // % gives 5 %/h.
        assertEquals("1800.0mW", cell(activity, R.id.battery_power_list, 0, R.id.id_battery_power).getText().toString());
        assertEquals("15.00%/h", cell(activity, R.id.battery_power_list, 0, R.id.id_battery_drain).getText().toString());
        assertEquals("5.00%/h", cell(activity, R.id.battery_power_list, 1, R.id.id_battery_drain).getText().toString());
        // Clicking the game's row opens AppDetailActivity with detail_type 1 and the game's
        // package name.
        list.getChildAt(0).findViewById(R.id.layout_battery_instant_item).performClick();
        Intent detail = nextStarted();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("detail_type", 0));
        assertEquals("com.example.game", detail.getStringExtra("package_name"));
    }

    @Test
    public void drainListIgnoresExpiredDrainAlert() throws Exception {
        AppPrefs.setString("draining_fast_package_name", "com.example.old");
        // The stored alert is 7,200,000 ms (2 hours) old; with a drain of 120 mA, 120 / 3000 mAh
        // is 4 %/h. The status reads normal and both apps stay listed.
        AppPrefs.setLong("last_drain_fast_time", System.currentTimeMillis() - 7200000L);
        // a slow drain (4 %/h), which raises no alert of its own
        shadowOf((BatteryManager) app().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -120000);
        BatteryInstantActivity activity = open(BatteryInstantActivity.class);
        ListView list = rows(activity, R.id.battery_power_list, 2);
        assertEquals(app().getString(R.string.battery_consume_normal), text(activity, R.id.tv_status));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void rankingShowsEachAppsShare() throws Exception {
        BatteryRankActivity activity = open(BatteryRankActivity.class);
        rows(activity, R.id.lv_battery_rank, 2);
        // The game ranks first with 75 %, and the mail app follows with 25 %.
        assertEquals("1", cell(activity, R.id.lv_battery_rank, 0, R.id.tv_rank_num).getText().toString());
        assertEquals("75%", cell(activity, R.id.lv_battery_rank, 0, R.id.tv_battery_percent).getText().toString());
        assertEquals("25%", cell(activity, R.id.lv_battery_rank, 1, R.id.tv_battery_percent).getText().toString());
    }
}
