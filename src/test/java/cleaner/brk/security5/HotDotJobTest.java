/*
 * Checks the hot dot both as the launcher badge and on the home clean card. With the local hour
 * set to 14, a screen-on broadcast sets feature 1, junk clean, and a badge of 1. The home screen
 * then opens on the clean page with its dot visible. Opening the security result page leaves both
 * in place, and opening the junk-clean result clears them.
 */
package cleaner.brk.security5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import cleaner.brk.security5.activity.*;
import cleaner.brk.security5.manager.*;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** The hot dot, as a launcher badge and on the home card, set on screen-on and cleared by the feature. */
public class HotDotJobTest extends BackgroundJobTest {

    @Test
    public void setsBadgeAndCardDotThenClearsThem() throws Exception {
        setLocalHour(14);
        ActiveNotificationManager.getInstance();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Polls because the screen-on handling sets the badge and the feature on later looper
        // turns.
        settleUntil(() -> badge() == 1 && AppPrefs.getInt("last_hot_dot_feature", 0) == 1);
        assertEquals(1, badge());
        assertEquals("junk clean not done today", 1, AppPrefs.getInt("last_hot_dot_feature", 0));
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        assertEquals("the clean page opens", 0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_hotDot_clean).getVisibility());

        // Another feature's page (the security result) leaves the clean dot alone.
        Robolectric.buildActivity(SecurityResultAdActivity.class, new Intent(app(), SecurityResultAdActivity.class)).setup();
        assertEquals(1, badge());
        Robolectric.buildActivity(JunkCleanResultActivity.class,
                new Intent(app(), JunkCleanResultActivity.class).putExtra("intent_data", 1L << 20)).setup();
        assertEquals(0, badge());
        assertEquals(0, AppPrefs.getInt("last_hot_dot_feature", -1));
    }

    /**
     * Reads the count kept in the "badge" preferences file, 0 when it was never written.
     */
    static int badge() {
        return app().getSharedPreferences("badge", Context.MODE_PRIVATE).getInt("count", 0);
    }
}
