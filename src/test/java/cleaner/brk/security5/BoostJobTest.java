/*
 * Runs BoostResultActivity against a device faked in device(): ActivityManager memory info plus ps
 * rows played by the ProcessTable shadow. A boost stops the user apps found in ps and reports
 * their memory, while system_server and this app keep running. The last_boost_time preference
 * decides whether a boost runs or, within half an hour, only the result is shown. Other cases
 * cover an unknown memory total, the arc stopping when the screen is left, and thousands of
 * unrelated ps rows.
 */
package cleaner.brk.security5;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import cleaner.brk.security5.activity.BoostResultActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The boost finds the user apps the device runs (through ps) with their memory, and stops them. */
@Config(shadows = ProcessTable.class)
public class BoostJobTest extends AppTest {

    /** 4 GB of memory, 1 GB free; beside the system and this app run a game and a map app. */
    @Before
    public void device() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The shifts give 4 GiB in total and 1 GiB free.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        install("com.example.game", "Game", 0, null);
        install("com.example.maps", "Maps", 0, null);
        // The fourth column is memory in KB, as the freed total below shows: 184320 KB for the
        // game and 51200 KB for Maps.
        ProcessTable.play("system 612 4 98304 system_server", "u0_a50 400 2 81920 " + app().getPackageName(),
                "u0_a61 2101 12 184320 com.example.game", "u0_a62 2203 6 51200 com.example.maps");
    }

    private static BoostResultActivity boost() throws Exception {
        BoostResultActivity activity = Robolectric.buildActivity(BoostResultActivity.class,
                IntentUtils.createActivityStartIntent(app(), BoostResultActivity.class)).setup().get();
        // The title is filled in once the boost finishes; the tests read it after this wait.
        settleUntil(() -> !text(activity, R.id.tv_result_title).isEmpty());
        return activity;
    }

    @Test
    public void stopsTheRunningAppsAndShowsMemoryFreed() throws Exception {
        // A timestamp of 0 means no recent boost, so the apps are stopped.
        AppPrefs.setLong("last_boost_time", 0L);
        BoostResultActivity activity = boost();
        assertEquals(app().getString(R.string.boost_result_promote), text(activity, R.id.tv_result_title));
        // (184320 + 51200) × 1024 = 241,172,480 bytes freed, formatted the way the screen does it.
        assertEquals(FileSizeFormatter.formatFileSize(app(), (184320L + 51200) * 1024, true, "0B"), text(activity, R.id.tv_result_des));
        // Only the game and Maps are stopped; system_server and this app stay.
        assertEquals(Arrays.asList("system_server", app().getPackageName()), ProcessTable.running());
    }

    @Test
    public void unknownMemoryTotalStillShowsTheResult() throws Exception {
        // An empty MemoryInfo leaves totalMem at 0, and the title must still be filled.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(new ActivityManager.MemoryInfo());
        AppPrefs.setLong("last_boost_time", 0L);
        assertFalse(text(boost(), R.id.tv_result_title).isEmpty());
    }

    @Test
    public void leavingWhileCleaningStopsTheTurningArc() {
        // Only create runs before finish and destroy; after one second of main-looper time the
        // arc's rotation must not have changed.
        ActivityController<BoostResultActivity> controller = Robolectric.buildActivity(BoostResultActivity.class,
                IntentUtils.createActivityStartIntent(app(), BoostResultActivity.class)).create();
        View arc = controller.get().findViewById(R.id.layout_arc);
        controller.get().finish();
        controller.destroy();
        float rotation = arc.getRotation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(rotation, arc.getRotation(), 0f);
    }

    @Test
    public void secondBoostWithinHalfAnHourShowsResultOnly() throws Exception {
        // 600,000 ms is 10 minutes ago, inside the half hour: the title is best_performance and
        // all four processes still run.
        AppPrefs.setLong("last_boost_time", System.currentTimeMillis() - 600000L);
        BoostResultActivity activity = boost();
        assertEquals(app().getString(R.string.best_performance), text(activity, R.id.tv_result_title));
        assertEquals(4, ProcessTable.running().size());
    }

    @Test
    public void findsTheAppsAmongThousandsOfProcesses() throws Exception {
        // The two app rows come first, followed by 3000 root kworker rows, and the boost must
        // still find both apps.
        List<String> rows = new ArrayList<>(Arrays.asList("u0_a61 7101 12 184320 com.example.game", "u0_a62 7203 6 51200 com.example.maps"));
        for (int pid = 3000; pid < 6000; pid++) {
            rows.add("root " + pid + " 0 512 kworker/" + pid); // ps prints more than a pipe holds
        }
        ProcessTable.play(rows);
        AppPrefs.setLong("last_boost_time", 0L);
        assertEquals(app().getString(R.string.boost_result_promote), text(boost(), R.id.tv_result_title));
    }
}
