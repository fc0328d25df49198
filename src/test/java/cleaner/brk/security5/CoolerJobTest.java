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

import static org.junit.Assert.*;

public class CoolerJobTest extends AppTest {

    private static void temperature(int celsius) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, celsius * 10));
    }

    /** Runs the cooler with the boost card's extras (none from the notification) and opens its result. */
    private static CoolerResultActivity cool(Intent intent) {
        CoolerActivity activity = Robolectric.buildActivity(CoolerActivity.class, intent).setup().get();
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            settle(200);
        }
        Intent result = nextStarted();
        assertEquals(CoolerResultActivity.class.getName(), result.getComponent().getClassName());
        return Robolectric.buildActivity(CoolerResultActivity.class, result).setup().get();
    }

    @Test
    public void coolsAndReportsTheMeasuredDrop() {
        temperature(45);
        Intent intent = IntentUtils.createActivityStartIntent(app(), CoolerActivity.class)
                .putExtra("org_temperature", ChargingTimeEstimator.getDeviceTemperature(app()));
        temperature(38);
        CoolerResultActivity result = cool(intent);
        assertEquals(7L, result.getIntent().getLongExtra("intent_data", 0));
        assertEquals("7℃", text(result, R.id.tv_result_title));
        assertTrue(System.currentTimeMillis() - AppPrefs.getLong("last_cooler_time", 0) < 20000);
        assertEquals(38, AppPrefs.getKeepTemperature());
    }

    @Test
    public void withoutCardReadingMeasuresAtStart() {
        temperature(41);
        CoolerResultActivity result = cool(IntentUtils.createActivityStartIntent(app(), CoolerActivity.class));
        assertEquals(0L, result.getIntent().getLongExtra("intent_data", -1));
        assertEquals(app().getString(R.string.optimal_upper), text(result, R.id.tv_result_title));
    }
}
