/*
 * Checks the cooler flow. The page stops the user apps listed in ProcessTable, then starts
 * CoolerResultActivity with the measured temperature drop. The drop is the reading passed in as
 * org_temperature minus the battery temperature when the cooler runs. For that reason the test
 * changes the sticky battery broadcast between building the intent and starting the page.
 */
package cleaner.brk.security5;

import android.content.Intent;
import android.os.BatteryManager;

import cleaner.brk.security5.activity.CoolerActivity;
import cleaner.brk.security5.activity.CoolerResultActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.util.ChargingTimeEstimator;
import cleaner.brk.security5.util.IntentUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.*;

/** The cooler stops the user apps the device runs (found through ps), then reports the drop. */
@Config(shadows = ProcessTable.class)
public class CoolerJobTest extends AppTest {

    private static void temperature(int celsius) {
        // The battery extra is in tenths of a degree, so 45 °C goes out as 450; being sticky, the
        // latest broadcast is what later reads return.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, celsius * 10));
    }

    @Test
    public void stopsTheRunningAppsAndReportsTheMeasuredDrop() throws Exception {
        install("com.example.game", "Game", 0, null);
        install("com.example.maps", "Maps", 0, null);
        ProcessTable.play("u0_a50 400 2 81920 " + app().getPackageName(),
                "u0_a61 2101 12 184320 com.example.game", "u0_a62 2203 6 51200 com.example.maps");
        temperature(45);
        // the boost card's reading
        Intent intent = IntentUtils.createActivityStartIntent(app(), CoolerActivity.class)
                .putExtra("org_temperature", ChargingTimeEstimator.getDeviceTemperature(app()));
        // Lowered before the page starts: the 45 carried in the intent minus 38 now gives the 7
        // degrees asserted below, and 38 is also what gets kept as the temperature.
        temperature(38);
        CoolerActivity activity = Robolectric.buildActivity(CoolerActivity.class, intent).setup().get();
        settleUntil(activity::isFinishing);
        // the last app stopped is named on the page
        assertEquals("Maps", text(activity, R.id.tv_desc));
        assertEquals(Arrays.asList(app().getPackageName()), ProcessTable.running());
        Intent started = nextStarted();
        assertEquals(CoolerResultActivity.class.getName(), started.getComponent().getClassName());
        CoolerResultActivity result = Robolectric.buildActivity(CoolerResultActivity.class, started).setup().get();
        assertEquals(7L, result.getIntent().getLongExtra("intent_data", 0));
        assertEquals("7℃", text(result, R.id.tv_result_title));
        assertTrue(System.currentTimeMillis() - AppPrefs.getLong("last_cooler_time", 0) < 20000);
        assertEquals(38, AppPrefs.getKeepTemperature());
    }
}
