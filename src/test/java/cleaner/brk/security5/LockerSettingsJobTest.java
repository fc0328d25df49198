/*
 * Unlocks ChildLockerActivity with the stored PIN and opens ChildLockerMenuActivity from the
 * intent it starts for a result. It drives three menu entries in turn: switching to a pattern
 * lock, setting the security e-mail, and listing one recorded illegal access. The menu's result is
 * handed back to the locker by hand through receiveResult. A second test checks that mismatched or
 * malformed e-mails each get their own toast and leave the stored address empty.
 */
package cleaner.brk.security5;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cleaner.brk.security5.activity.*;
import cleaner.brk.security5.model.repo.IllegalAccessDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The locker settings change the lock type and the security e-mail and list the illegal accesses. */
public class LockerSettingsJobTest extends BackgroundJobTest {

    @Test
    public void changesLockTypeAndEmailAndListsAttempts() throws Exception {
        install("com.whatsapp", "WhatsApp", false);
        grantUsageAccess();
        storePin("1234");
        Activity locker = openLocker();
        tapPin(locker, "1234");
        // The title's right icon starts the menu for a result; the request code is checked so the
        // result can be handed back under it.
        locker.findViewById(R.id.img_right_titile).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(locker).getNextStartedActivityForResult();
        assertEquals(8192, forResult.requestCode);

        // Built from the captured intent so the menu gets the same extras the locker sent.
        Activity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class, forResult.intent).setup().get();
        menu.findViewById(R.id.layout_change_password).performClick();
        // Position 1 of the dialog's list is the entry this test picks; the pattern pad showing up
        // on the locker afterwards is what confirms the switch.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        assertTrue(menu.isFinishing());
        // Passes the menu's own result code back to the waiting locker.
        shadowOf(locker).receiveResult(forResult.intent, shadowOf(menu).getResultCode(), null);
        settleUntil(() -> find(locker.getWindow().getDecorView(), PatternView.class) != null
                && find(locker.getWindow().getDecorView(), PatternView.class).getWidth() > 0);
        // The pattern is drawn twice, entered then confirmed, and only then stored as the cell
        // digits "0367".
        draw(locker, 0, 3, 6, 7);
        draw(locker, 0, 3, 6, 7);
        assertEquals("0367", lockerPref("pattern"));
        // A fresh locker now shows a pattern pad and no password pad.
        Activity next = openLocker();
        assertNotNull("the locker asks for the pattern", find(next.getWindow().getDecorView(), PatternView.class));
        assertNull(find(next.getWindow().getDecorView(), PasswordView.class));

        // A new menu each time, as the previous one has finished.
        menu = Robolectric.buildActivity(ChildLockerMenuActivity.class, forResult.intent).setup().get();
        menu.findViewById(R.id.layout_change_email).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.email_set).getVisibility());
        enterEmails(menu, "me@example.com", "me@example.com");
        assertTrue(menu.isFinishing());
        assertEquals("me@example.com", lockerPref("pref_key_lock_emailaddr"));

        IllegalAccessDao.addIllegalAccessInfo("com.whatsapp");
        settleUntil(() -> IllegalAccessDao.getIllegalAccessInfoList().size() == 1);
        menu = Robolectric.buildActivity(ChildLockerMenuActivity.class, forResult.intent).setup().get();
        menu.findViewById(R.id.layout_illegal_access_entry).performClick();
        // The attempts page is built from the intent the menu started.
        Activity attempts = Robolectric.buildActivity(IllegalAccessActivity.class, nextStarted()).setup().get();
        ListView rows = (ListView) attempts.findViewById(R.id.list);
        // The adapter appears only after the list has loaded, so the test waits for it first.
        settleUntil(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        // The row begins with the installed label, not the package name.
        assertTrue(rows.getAdapter().getItem(0).toString().startsWith("WhatsApp"));
    }

    /** The two e-mail entries differ, or are no address; nothing is stored. */
    @Test
    public void refusesUnequalOrMalformedEmail() {
        Activity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class).setup().get();
        menu.findViewById(R.id.layout_change_email).performClick();
        enterEmails(menu, "me@example.com", "me@example.org");
        assertEquals(app().getString(R.string.lock_email_dialog_tips3), ShadowToast.getTextOfLatestToast());
        enterEmails(menu, "me-at-example", "me-at-example");
        assertEquals(app().getString(R.string.lock_email_dialog_tips2), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        assertEquals("", lockerPref("pref_key_lock_emailaddr"));
    }

    private static Activity openLocker() {
        return Robolectric.buildActivity(ChildLockerActivity.class, new Intent(app(), ChildLockerActivity.class)).setup().get();
    }

    private static void enterEmails(Activity menu, String first, String second) {
        ((EditText) menu.findViewById(R.id.email_set_1st)).setText(first);
        ((EditText) menu.findViewById(R.id.email_set_2nd)).setText(second);
        menu.findViewById(R.id.set_security_email_Confirm).performClick();
    }

    /** Draws through the cells (0..8 of the 3x3 grid) of the pattern pad over the activity. */
    private static void draw(Activity activity, int... cells) {
        PatternView pad = find(activity.getWindow().getDecorView(), PatternView.class);
        long t = SystemClock.uptimeMillis();
        // Runs one step past the last cell: for 0,3,6,7 it sends DOWN at 0, MOVE at 3, 6 and 7,
        // then UP at 7 again through the min.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Touches the centre of a cell: column cell%3, row cell/3, plus a half. Cell 7 on a
            // 300x300 pad lands at (150, 250); event times grow by 1 ms each step.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
                    (cell % 3 + 0.5f) * pad.getWidth() / 3, (cell / 3 + 0.5f) * pad.getHeight() / 3, 0));
        }
        // Lets the pad handle the gesture before the next draw or assertion.
        settle(100);
    }
}
