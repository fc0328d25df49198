package cleaner.brk.security5;

import android.content.ComponentName;
import android.content.Intent;

import cleaner.brk.security5.activity.ShortcutActivity;
import cleaner.brk.security5.manager.AppPrefs;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J13: the one-tap boost shortcut runs its flow to its result. The home-key receiver is registered
 * once per JVM (on the first test's app), so the test that needs it runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoostShortcutJobTest extends AppTest {

    private static final String RESULT = "Best performance|\\d+% of memory freed";

    /** Starts the activity as the launcher shortcut does. */
    private static ShortcutActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app(), ShortcutActivity.class));
        return Robolectric.buildActivity(ShortcutActivity.class, intent.putExtra("parent_type", "shortcut")).setup().get();
    }

    @Test
    public void shortcutBoostsAndShowsItsResult() {
        AppPrefs.setLong("last_boost_time", 0L);
        long start = System.currentTimeMillis();
        ShortcutActivity activity = launch();
        settle(10000);
        assertTrue(text(activity, R.id.tvAppOptimization).matches(RESULT));
        assertTrue(AppPrefs.getLong("last_boost_time", 0) >= start);
        settle(4000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeKeyClosesTheResultOfARecentBoost() {
        long recent = System.currentTimeMillis() - 60 * 1000;
        AppPrefs.setLong("last_boost_time", recent);
        ShortcutActivity activity = launch();
        assertTrue(text(activity, R.id.tvAppOptimization).matches(RESULT));
        assertEquals(recent, AppPrefs.getLong("last_boost_time", 0));
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        settle(200);
        assertFalse(activity.isFinishing());
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        settle(200);
        assertTrue(activity.isFinishing());
    }
}
