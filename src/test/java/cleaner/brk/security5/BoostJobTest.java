package cleaner.brk.security5;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.activity.BoostResultActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.model.pojo.ItemState;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BoostJobTest extends AppTest {

    private static BoostResultActivity open(ArrayList<ItemState> apps) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf(am()).setMemoryInfo(memory);
        Intent intent = IntentUtils.createActivityStartIntent(app(), BoostResultActivity.class);
        intent.putExtra("intent_data", apps);
        BoostResultActivity activity = Robolectric.buildActivity(BoostResultActivity.class, intent).setup().get();
        settle(2500);
        return activity;
    }

    private static ActivityManager am() {
        return (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Test
    public void stopsThePassedAppsAndShowsMemoryFreed() {
        AppPrefs.setLong("last_boost_time", 0L);
        ItemState slow = new ItemState();
        slow.name = "com.example.slow";
        slow.time = 50L * 1024 * 1024;
        ArrayList<ItemState> apps = new ArrayList<>();
        apps.add(slow);
        BoostResultActivity activity = open(apps);
        assertEquals("com.example.slow", shadowOf(am()).getBackgroundPackage());
        assertEquals(FileSizeFormatter.formatFileSize(app(), slow.time, true, "0B"), text(activity, R.id.tv_result_des));
        assertTrue(System.currentTimeMillis() - AppPrefs.getLong("last_boost_time", 0) < 10000);
    }

    @Test
    public void secondBoostWithinHalfAnHourShowsResultOnly() {
        AppPrefs.setLong("last_boost_time", System.currentTimeMillis() - 600000L);
        ItemState other = new ItemState();
        other.name = "com.example.other";
        ArrayList<ItemState> apps = new ArrayList<>();
        apps.add(other);
        BoostResultActivity activity = open(apps);
        assertNull(shadowOf(am()).getBackgroundPackage());
        assertEquals(app().getString(R.string.best_performance), text(activity, R.id.tv_result_title));
    }
}
