package cleaner.brk.security5;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.activity.*;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.CleanCache;
import cleaner.brk.security5.model.pojo.ItemState;
import cleaner.brk.security5.util.IntentUtils;

import com.power.battery.BatteryHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J5 battery saver, J6 drain list, J7 ranking: a half full 3000 mAh battery at 600 mA and 4 V; game 3/4 of the use. */
public class BatteryJobsTest extends AppTest {
    private final ArrayList<ItemState> apps = new ArrayList<>();

    @Before
    public void device() {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000));
        BatteryManager bm = (BatteryManager) app().getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 1500000);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -600000);
        long now = System.currentTimeMillis();
        for (String pkg : new String[]{"com.example.mail", "com.example.game"}) {
            shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                            .setFirstTimeStamp(now - 60000).setLastTimeStamp(now)
                            .setTotalTimeInForeground(pkg.endsWith("game") ? 2700000 : 900000).build());
            ItemState item = new ItemState();
            item.name = pkg;
            apps.add(item);
        }
        CleanCache.ignoredItems.clear();
    }

    private static <T extends Activity> T open(Class<T> cls, ArrayList<ItemState> list) {
        Intent intent = IntentUtils.createActivityStartIntentWithFrom(app(), cls, "home").putExtra("app_list", list);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(1000);
        return activity;
    }

    private static TextView cell(Activity activity, int list, int row, int id) {
        return (TextView) ((ListView) activity.findViewById(list)).getChildAt(row).findViewById(id);
    }

    @Test
    public void saverStopsCheckedKeepsUncheckedAndShowsMinutesGained() {
        AppPrefs.setLong("last_battery_save", 0L);
        BatterySaveActivity activity = open(BatterySaveActivity.class, apps);
        assertEquals(" 75.0%", cell(activity, R.id.battery_list, 0, R.id.consume_value).getText().toString());
        assertEquals(" 25.0%", cell(activity, R.id.battery_list, 1, R.id.consume_value).getText().toString());
        ((ListView) activity.findViewById(R.id.battery_list)).getChildAt(1).performClick();
        activity.findViewById(R.id.stop_btn).performClick();
        settle(3000);
        assertEquals("com.example.game", shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        assertEquals("com.example.mail", CleanCache.ignoredItems.iterator().next().name);
        Intent started = nextStarted();
        int level = (int) started.getLongExtra("intent_data", 0);
        assertTrue(level >= 1 && level <= 2);
        BatterySaveResultActivity result = Robolectric.buildActivity(BatterySaveResultActivity.class, started).setup().get();
        int minutes = Integer.parseInt(text(result, R.id.tv_extend_value).replaceAll("\\D", ""));
        int base = BatteryHelper.availBatteryTime(app(), level) / 10;
        assertTrue(minutes >= base + 2 && minutes <= base + 4);
        // the next visit lists the app left unchecked
        activity = open(BatterySaveActivity.class, null);
        assertEquals(1, ((ListView) activity.findViewById(R.id.battery_list)).getAdapter().getCount());
    }

    @Test
    public void saverWithinHalfAnHourShowsResult() {
        AppPrefs.setLong("last_battery_save", System.currentTimeMillis() - 300000L);
        assertTrue(open(BatterySaveActivity.class, null).isFinishing());
        BatterySaveResultActivity result = Robolectric.buildActivity(BatterySaveResultActivity.class, nextStarted()).setup().get();
        assertEquals(app().getString(R.string.battery_result_good_promotion), text(result, R.id.tv_extend_value));
    }

    @Test
    public void drainListShowsPowerAndDrainAndOpensDetail() {
        BatteryInstantActivity activity = open(BatteryInstantActivity.class, null);
        assertEquals("2400.0mW", text(activity, R.id.instant_total_power_value));
        assertEquals("20.00%/h", text(activity, R.id.instant_total_drain_value));
        assertEquals("1800.0mW", cell(activity, R.id.battery_power_list, 0, R.id.id_battery_power).getText().toString());
        assertEquals("15.00%/h", cell(activity, R.id.battery_power_list, 0, R.id.id_battery_drain).getText().toString());
        assertEquals("5.00%/h", cell(activity, R.id.battery_power_list, 1, R.id.id_battery_drain).getText().toString());
        ((ListView) activity.findViewById(R.id.battery_power_list)).getChildAt(0).findViewById(R.id.layout_battery_instant_item).performClick();
        Intent detail = nextStarted();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("detail_type", 0));
        assertEquals("com.example.game", detail.getStringExtra("package_name"));
    }

    @Test
    public void drainListIgnoresExpiredDrainAlert() {
        AppPrefs.setString("draining_fast_package_name", "com.example.old");
        AppPrefs.setLong("last_drain_fast_time", System.currentTimeMillis() - 7200000L);
        BatteryInstantActivity activity = open(BatteryInstantActivity.class, null);
        assertEquals(app().getString(R.string.battery_consume_normal), text(activity, R.id.tv_status));
        assertEquals(2, ((ListView) activity.findViewById(R.id.battery_power_list)).getAdapter().getCount());
    }

    @Test
    public void rankingShowsEachAppsShare() {
        BatteryRankActivity activity = open(BatteryRankActivity.class, null);
        assertEquals("1", cell(activity, R.id.lv_battery_rank, 0, R.id.tv_rank_num).getText().toString());
        assertEquals("75%", cell(activity, R.id.lv_battery_rank, 0, R.id.tv_battery_percent).getText().toString());
        assertEquals("25%", cell(activity, R.id.lv_battery_rank, 1, R.id.tv_battery_percent).getText().toString());
    }
}
