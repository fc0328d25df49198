/*
 * Drives the child locker screen under Robolectric, with two user apps and one system app
 * installed before each test. It checks four flows: setting a PIN (entered twice), the three app
 * lists, locking and unlocking from each row's button, and the extra e-mail step for system apps.
 * Other tests cover the usage-access request on first use, the lock suggestions, the guide opened
 * from the locker card, and the task queue surviving a failing task. State is shared through the
 * "locker_settings" preferences and LockerAppDao. settleUntil gives up silently after about a
 * minute, so each wait is followed by an assert that repeats its condition.
 */
package cleaner.brk.security5;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.activity.ChildLockerActivity;
import cleaner.brk.security5.manager.AppLockerManager;
import cleaner.brk.security5.model.repo.LockerAppDao;
import cleaner.brk.security5.password.PasswordHelper;
import cleaner.brk.security5.thread.TaskScheduler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

import thirdparty.locker.view.PasswordView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app locker sets a PIN, lists the apps and locks and unlocks them. */
public class AppLockerJobTest extends BackgroundJobTest {

    /**
     * Runs before each test; each install also broadcasts package-added, so the app knows all
     * three packages before any activity opens.
     */
    @Before
    public void installApps() throws Exception {
        install("com.whatsapp", "WhatsApp", false);
        install("com.example.notes", "Notes", false);
        // true sets FLAG_SYSTEM, which is what puts Settings in the system list instead of the
        // other two.
        install("com.android.settings", "Settings", true);
    }

    @Test
    public void setsPinListsAppsAndLocksThem() throws Exception {
        // With access granted first, the lock button acts at once instead of opening the
        // usage-access settings as in firstLockAsksForUsageAccessThenPin.
        grantUsageAccess();
        Activity locker = open();
        // The pad asks for the PIN twice; once both entries match, the PasswordView leaves the
        // window and the PIN is kept as plain text under "password".
        tapPin(locker, "1234");
        tapPin(locker, "1234");
        assertNull(find(locker.getWindow().getDecorView(), PasswordView.class));
        assertEquals("1234", lockerPref("password"));
        // Waits for each list to hold exactly its one package and to have laid out one row,
        // because lockButton searches row views, not adapter items.
        settleUntil(() -> shows(locker, R.id.recomendgamelist, "com.whatsapp") && shows(locker, R.id.otherappsList, "com.example.notes")
                && shows(locker, R.id.system_app_list, "com.android.settings"));
        assertEquals(Arrays.asList("com.whatsapp"), packages(locker, R.id.recomendgamelist));
        assertEquals(Arrays.asList("com.example.notes"), packages(locker, R.id.otherappsList));
        assertEquals(Arrays.asList("com.android.settings"), packages(locker, R.id.system_app_list));

        // Clicking the same row's button twice toggles it: the first click locks and the second
        // unlocks, each written asynchronously.
        lockButton(locker, R.id.recomendgamelist, "WhatsApp").performClick();
        settleUntil(() -> LockerAppDao.getLockerAppList().equals(Arrays.asList("com.whatsapp")));
        assertEquals(Arrays.asList("com.whatsapp"), LockerAppDao.getLockerAppList());
        lockButton(locker, R.id.recomendgamelist, "WhatsApp").performClick();
        settleUntil(() -> LockerAppDao.getLockerAppList().isEmpty());
        assertTrue(LockerAppDao.getLockerAppList().isEmpty());

        // A system app asks for the security e-mail first.
        lockButton(locker, R.id.system_app_list, "Settings").performClick();
        // For a system app the click opens a dialog instead of locking.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Half a second of settling shows that nothing is locked while the dialog is still open.
        settle(500);
        assertTrue(LockerAppDao.getLockerAppList().isEmpty());
        confirmSecurityEmail("me@example.com");
        settleUntil(() -> LockerAppDao.getLockerAppList().equals(Arrays.asList("com.android.settings")));
        assertEquals(Arrays.asList("com.android.settings"), LockerAppDao.getLockerAppList());

        // A new activity over the stored PIN: the pad now checks the entry instead of asking
        // twice.
        Activity again = open();
        tapPin(again, "9999");
        assertNotNull("a wrong PIN is refused", find(again.getWindow().getDecorView(), PasswordView.class));
        tapPin(again, "1234");
        assertNull(find(again.getWindow().getDecorView(), PasswordView.class));
    }

    /** The second PIN differs from the first; nothing is stored and the pad starts over. */
    @Test
    public void refusesUnequalPinEntries() {
        grantUsageAccess();
        Activity locker = open();
        tapPin(locker, "1234");
        // The mismatch keeps the pad on screen and stores nothing; the next two equal entries
        // start the pair over and are kept.
        tapPin(locker, "4321");
        assertNotNull(find(locker.getWindow().getDecorView(), PasswordView.class));
        assertFalse(PasswordHelper.isPasswordStored(app()));
        tapPin(locker, "4321");
        tapPin(locker, "4321");
        assertEquals("4321", lockerPref("password"));
    }

    /** First use without usage access: locking asks for it, then for a PIN, then locks the chosen app. */
    @Test
    public void firstLockAsksForUsageAccessThenPin() throws Exception {
        // Without grantUsageAccess, the first lock click has to ask for access.
        Activity locker = open();
        settleUntil(() -> shows(locker, R.id.otherappsList, "com.example.notes"));
        lockButton(locker, R.id.otherappsList, "Notes").performClick();
        ShadowActivity.IntentForResult request = shadowOf(locker).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, request.intent.getAction());
        grantUsageAccess();
        // Access is granted before the result comes back, and although the code is RESULT_CANCELED
        // the flow goes on to the PIN pad.
        shadowOf(locker).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        tapPin(locker, "2580");
        tapPin(locker, "2580");
        settleUntil(() -> LockerAppDao.getLockerAppList().equals(Arrays.asList("com.example.notes")));
        assertEquals(Arrays.asList("com.example.notes"), LockerAppDao.getLockerAppList());
    }

    /** The lock suggestions asked for without an update before any scan come from a scan. */
    @Test
    public void lockSuggestionsWithoutUpdateBeforeAnyScan() throws Exception {
        List<Object> got = new ArrayList<Object>();
        // Passing false asks for the list without an update; the first result handed to the
        // callback must be just WhatsApp, so Notes and Settings are not suggested.
        AppLockerManager.getInstance().getShouldAppLockerList(false, got::add);
        settleUntil(() -> !got.isEmpty());
        assertEquals(Arrays.asList("com.whatsapp"), got.get(0));
    }

    /** The card's guide locks its apps at once when a PIN is stored; logging in after that keeps them locked. */
    @Test
    public void guideLockWithAStoredPinStaysAfterLogIn() throws Exception {
        grantUsageAccess();
        storePin("1234");
        // The extras mark a start from the locker card with the guide dialog open and WhatsApp as
        // the app to import.
        Activity locker = Robolectric.buildActivity(ChildLockerActivity.class, new Intent(app(), ChildLockerActivity.class)
                .putExtra("comeFromlockerCard", true).putExtra("main_cardview_open_guide_dialog", true)
                .putStringArrayListExtra("showImportAppList", new ArrayList<>(Arrays.asList("com.whatsapp")))).setup().get();
        // With a PIN already stored, confirming the guide locks WhatsApp without asking for one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_locker_guide_confirm).performClick();
        settleUntil(() -> LockerAppDao.getLockerAppList().equals(Arrays.asList("com.whatsapp")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the guide's own step, 500 ms after it closed
        tapPin(locker, "1234");
        settleUntil(() -> find(locker.getWindow().getDecorView(), PasswordView.class) == null);
        // One more second lets any late step run; WhatsApp must still be the only locked app
        // afterwards.
        settle(1000);
        assertEquals(Arrays.asList("com.whatsapp"), LockerAppDao.getLockerAppList());
    }

    private static Activity open() {
        return Robolectric.buildActivity(ChildLockerActivity.class, new Intent(app(), ChildLockerActivity.class)).setup().get();
    }

    /**
     * Reads the adapter's items as package names, so it counts every item, including rows not laid
     * out.
     */
    private static List<String> packages(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    /** Whether the list shows just this app, in a laid-out row. */
    private static boolean shows(Activity activity, int listId, String pkg) {
        ListView list = (ListView) activity.findViewById(listId);
        // A child count of 1 means the single row is laid out and its views can be clicked.
        return packages(activity, listId).equals(Arrays.asList(pkg)) && list.getChildCount() == 1;
    }

    /**
     * Finds the laid-out row whose tv_processname text equals the label and returns its addBtn; an
     * AssertionError fails the test when no row matches.
     */
    private static View lockButton(Activity activity, int listId, String label) {
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.tv_processname)).getText().toString())) {
                return row.findViewById(R.id.addBtn);
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void queuedTasksStillRunAfterOneFails() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        // The first queued task throws; the second must still run, which shows one failure does
        // not stop the queue.
        TaskScheduler.scheduleInQueue(() -> { throw new IllegalStateException("a failing task"); });
        TaskScheduler.scheduleInQueue(() -> ran.set(true));
        settleUntil(ran::get);
        assertTrue(ran.get());
    }
}
