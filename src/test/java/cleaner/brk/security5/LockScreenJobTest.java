/*
 * Drives the app lock from start to finish. A package is stored as locked, LionWorkService is
 * created, and TopAppChangedEvent posts bring up a lock cover window in Robolectric's window
 * manager. The single test runs in order: a wrong PIN is logged as an illegal access,
 * forgot-password writes a mail under the files dir's outbox, the right PIN removes the cover, and
 * returning relocks the app. In pattern mode, wrong patterns raise a CountdownDialog. The steps
 * share EventBus, preference and DAO state, so their order carries meaning.
 */
package cleaner.brk.security5;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cleaner.brk.security5.model.events.LockerSettingsEvent;
import cleaner.brk.security5.model.events.TopAppChangedEvent;
import cleaner.brk.security5.model.pojo.IllegalAccessInfo;
import cleaner.brk.security5.model.repo.IllegalAccessDao;
import cleaner.brk.security5.model.repo.LockerAppDao;
import cleaner.brk.security5.service.LionWorkService;
import cleaner.brk.security5.view.dialog.CountdownDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

import static org.junit.Assert.*;

/** The lock window over a locked app, armed by LionWorkService. */
public class LockScreenJobTest extends BackgroundJobTest {

    @Test
    public void locksAppUnlocksWithPinLogsWrongOnesAndMailsForgottenPin() throws Exception {
        install("com.whatsapp", "WhatsApp", false);
        grantUsageAccess();
        storePin("1234");
        LockerAppDao.addLockerApp("com.whatsapp");
        // The add is checked through the DAO before the service is built, so the first foreground
        // change already finds the package in the list.
        settleUntil(() -> LockerAppDao.getLockerAppList().contains("com.whatsapp"));
        Foreground foreground = new Foreground();
        // Registered before the service is created, so this subscriber is in place for the
        // monitor's first report.
        EventBus.getDefault().register(foreground);
        Robolectric.buildService(LionWorkService.class).create();
        // the foreground monitor reports the launcher first (to the lock too, which comes after this subscriber)
        settleUntil(() -> foreground.seen.contains("com.android.launcher3"));

        // WhatsApp comes to the front over the launcher; the cover count then rises from zero to
        // one.
        EventBus.getDefault().post(new TopAppChangedEvent("com.whatsapp", "com.android.launcher3"));
        settleUntil(() -> lockWindows().size() == 1);
        View cover = lockWindow();

        // "Forgot password" before any security e-mail asks for one and mails nothing.
        forgotPassword(cover);
        settle(500);
        // File.listFiles returns null for a path that is no directory, so this proves the outbox
        // was never even created.
        assertNull(new File(app().getFilesDir(), "outbox").listFiles());
        confirmSecurityEmail("me@example.com");

        // A wrong PIN leaves the single cover up and adds exactly one IllegalAccessInfo for the
        // locked package.
        tapPin(cover, "9999");
        settleUntil(() -> IllegalAccessDao.getIllegalAccessInfoList().size() == 1);
        assertEquals(1, lockWindows().size());
        List<IllegalAccessInfo> attempts = IllegalAccessDao.getIllegalAccessInfoList();
        assertEquals(1, attempts.size());
        assertEquals("com.whatsapp", attempts.get(0).packageName);

        // With an e-mail now confirmed, the same clicks write a mail.
        forgotPassword(cover);
        File outbox = new File(app().getFilesDir(), "outbox");
        // The wait goes on until a file holds the PIN, not just until a file exists, so the
        // assertions below never read a half-written mail.
        settleUntil(() -> outbox.listFiles() != null && outbox.listFiles().length > 0
                && new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), "UTF-8").contains("1234"));
        File[] mails = outbox.listFiles();
        assertEquals(1, mails.length);
        String mail = new String(Files.readAllBytes(mails[0].toPath()), "UTF-8");
        assertTrue(mail, mail.contains("To: me@example.com") && mail.contains("1234"));

        // The stored PIN takes the cover down entirely; lockWindows then returns an empty list.
        tapPin(cover, "1234");
        settleUntil(() -> lockWindows().isEmpty());
        assertEquals(0, lockWindows().size());

        // Leaving the app and coming back locks it again, with one PIN pad.
        EventBus.getDefault().post(new TopAppChangedEvent("com.android.launcher3", "com.whatsapp"));
        EventBus.getDefault().post(new TopAppChangedEvent("com.whatsapp", "com.android.launcher3"));
        settleUntil(() -> lockWindows().size() == 1);
        // Exactly one PasswordView inside the new cover, so relocking does not stack a second pad.
        assertEquals(1, all(lockWindow(), PasswordView.class).size());

        // In pattern mode a wrong pattern stays drawn a moment before the pad clears.
        app().getSharedPreferences("locker_settings", Context.MODE_PRIVATE).edit().putInt("mode", 2).putString("pattern", "0367").commit();
        EventBus.getDefault().post(new LockerSettingsEvent());
        EventBus.getDefault().post(new TopAppChangedEvent("com.android.launcher3", "com.whatsapp"));
        EventBus.getDefault().post(new TopAppChangedEvent("com.whatsapp", "com.android.launcher3"));
        // The width check matters because drawTopLeftCell takes its coordinates from the pad's
        // size; at width zero every touch would land at the origin.
        settleUntil(() -> lockWindows().size() == 1 && find(lockWindow(), PatternView.class) != null
                && find(lockWindow(), PatternView.class).getWidth() > 0);
        PatternView pad = find(lockWindow(), PatternView.class);
        drawTopLeftCell(pad);
        assertEquals("0", pad.getPatternString());
        settleUntil(() -> pad.getPatternString().isEmpty());
        assertEquals("", pad.getPatternString());
        // Three more wrong tries in a row bring the countdown warning.
        for (int i = 0; i < 3; i++) {
            drawTopLeftCell(pad);
            settleUntil(() -> pad.getPatternString().isEmpty());
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof CountdownDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        EventBus.getDefault().unregister(foreground);
    }

    /** Draws the top left cell of the pattern pad alone, a wrong pattern. */
    private static void drawTopLeftCell(PatternView pad) {
        long t = SystemClock.uptimeMillis();
        // On a 300x300 pad the cell is 100, so the touch lands at 150-100 = 50 on both axes, the
        // middle of the top left cell.
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        // DOWN then UP at one point and one time, so only that single cell is ever entered.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pad.getWidth() / 2f - cell, pad.getHeight() / 2f - cell, 0));
        }
    }

    /** The packages reported in front, as the main thread gets them. */
    public static class Foreground {
        final List<String> seen = new ArrayList<String>();

        /**
         * By EventBus's naming convention this handler runs on the main thread, so seen only grows
         * when the main looper is run.
         */
        public void onEventMainThread(TopAppChangedEvent event) {
            seen.add(event.packageName);
        }
    }

    /**
     * Opens the cover's more menu, then its retrieve entry: the forgot-password path.
     */
    private static void forgotPassword(View cover) {
        cover.findViewById(R.id.layout_app_lock_cover_more).performClick();
        cover.findViewById(R.id.layout_retrieve).performClick();
    }

    /**
     * Keeps every window that holds the lock view id; the list is empty when no cover is shown.
     */
    static List<View> lockWindows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        List<View> covers = new ArrayList<View>();
        for (View v : wm.getViews()) {
            if (v.findViewById(R.id.lock_lionlockview) != null) {
                covers.add(v);
            }
        }
        return covers;
    }

    /**
     * Fails the test unless exactly one cover is up.
     */
    static View lockWindow() {
        List<View> covers = lockWindows();
        assertEquals(1, covers.size());
        return covers.get(0);
    }
}
