/*
 * Exercises the boost shortcut page from start to finish under Robolectric, with running processes
 * supplied as ProcessTable rows and the last boost time kept in AppPrefs. Each test seeds that
 * time first. Zero makes the page run a boost, while a time one minute back makes it show the
 * earlier result. Both tests open the page through launch and then poll with settleUntil, because
 * the boost and the page's closing happen on later looper turns.
 */
package cleaner.brk.security5;

import android.content.ComponentName;
import android.content.Intent;

import cleaner.brk.security5.activity.ShortcutActivity;
import cleaner.brk.security5.manager.AppPrefs;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The one-tap boost shortcut runs its flow to its result. The home-key receiver is registered
 * once per JVM (on the first test's app), so the test that needs it runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = ProcessTable.class)
public class BoostShortcutJobTest extends AppTest {

    /** Starts the activity as the launcher shortcut does. */
    private static ShortcutActivity launch() {
        // The explicit component with ACTION_MAIN matches a launcher shortcut's intent, and the
        // parent_type extra "shortcut" is added to it before the build below.
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app(), ShortcutActivity.class));
        return Robolectric.buildActivity(ShortcutActivity.class, intent.putExtra("parent_type", "shortcut")).setup().get();
    }

    @Test
    public void shortcutStopsTheRunningAppsAndShowsItsResult() throws Exception {
        AppPrefs.setLong("last_boost_time", 0L);
        install("com.example.game", "Game", 0, null);
        install("com.example.maps", "Maps", 0, null);
        ProcessTable.play("u0_a50 400 2 81920 " + app().getPackageName(),
                "u0_a61 2101 12 184320 com.example.game", "u0_a62 2203 6 51200 com.example.maps");
        long start = System.currentTimeMillis();
        ShortcutActivity activity = launch();
        // Waits on both signals: the saved boost time reaching the test's start, and the table
        // shrinking to one row. That row is this app's own, which is left running.
        settleUntil(() -> AppPrefs.getLong("last_boost_time", 0) >= start && ProcessTable.running().size() == 1);
        // two apps stopped: 2 to 6 %
        assertTrue(text(activity, R.id.tvAppOptimization).matches("[2-6]% of memory freed"));
        assertEquals(Arrays.asList(app().getPackageName()), ProcessTable.running());
        settleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeKeyClosesTheResultOfARecentBoost() throws Exception {
        long recent = System.currentTimeMillis() - 60 * 1000;
        AppPrefs.setLong("last_boost_time", recent);
        ShortcutActivity activity = launch();
        assertEquals(app().getString(R.string.best_performance), text(activity, R.id.tvAppOptimization));
        assertEquals(recent, AppPrefs.getLong("last_boost_time", 0));
        // A close-dialogs broadcast with reason "recentapps" must leave the page open; only reason
        // "homekey" closes it, as the next broadcast checks.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        settle(200);
        assertFalse(activity.isFinishing());
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        settleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
