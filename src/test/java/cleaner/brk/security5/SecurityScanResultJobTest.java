/*
 * Checks how the result page fixes stored problems. Each test seeds problems with problem(), which
 * installs the package and stores a SecurityProblemInfo. It then opens the page with the unhandled
 * list, as the security card does, and follows the one-tap fix chain. Each step of the chain
 * starts an ACTION_DELETE intent for one package. uninstall() plays the system's part by deleting
 * the package and sending PACKAGE_REMOVED, then waits until the store holds the expected count.
 * Resuming the page after the uninstaller moves the chain to the next selected app, and when none
 * is left the safe page opens.
 */
package cleaner.brk.security5;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import cleaner.brk.security5.activity.SecurityResultAdActivity;
import cleaner.brk.security5.activity.SecurityScanResultActivity;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.model.repo.SecurityProblemDao;
import cleaner.brk.security5.view.TriCheckBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fixing stored security problems. The app registers its package receiver once per process,
 * so the test that needs PACKAGE_REMOVED runs first (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecurityScanResultJobTest extends AppTest {

    /** An installed app with a problem stored by an earlier scan. */
    private static void problem(String pkg, int subType) {
        // Installed without an APK, because only the package's presence matters. Rows with subType
        // 0 go under the virus header and rows with 5 under the malware header, as the selection
        // test shows.
        install(pkg, pkg, 0, null);
        SecurityProblemInfo problem = new SecurityProblemInfo();
        problem.packageName = pkg;
        problem.virusName = "EICAR-Test-File";
        problem.subType = subType;
        SecurityProblemDao.addProblemInfo(problem, true);
    }

    /** As the security card opens it with the stored problems. */
    private static ActivityController<SecurityScanResultActivity> open() {
        // The stored list is copied into an ArrayList, which is Serializable and so can travel as
        // an intent extra.
        return Robolectric.buildActivity(SecurityScanResultActivity.class, new Intent(app(), SecurityScanResultActivity.class)
                .putExtra("unHandle_problem", new ArrayList<>(SecurityProblemDao.getUnHandleProblem()))).setup();
    }

    private static String uninstallerFor() {
        // Consumes the next started intent, asserts that it is an uninstall request and returns
        // its package: URI.
        Intent next = nextStarted();
        assertEquals(Intent.ACTION_DELETE, next.getAction());
        return next.getDataString();
    }

    /** What the system does when the user confirms the uninstaller; waits until left problems are stored. */
    private static void uninstall(String pkg, int left) throws Exception {
        // The package is removed from the package manager before the broadcast, so the app already
        // finds it gone when it reacts.
        shadowOf(app().getPackageManager()).deletePackage(pkg);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        settleUntil(() -> SecurityProblemDao.getUnHandleProblem().size() == left);
    }

    @Test
    public void oneTapSolveUninstallsEachSelectedAppThenShowsSafe() throws Exception {
        problem("com.example.bad1", 0);
        problem("com.example.bad2", 0);
        ActivityController<SecurityScanResultActivity> controller = open();
        SecurityScanResultActivity page = controller.get();
        // Both seeded problems are counted in the description.
        assertEquals("2 problems found", text(page, R.id.tv_problem_desc));
        page.findViewById(R.id.tv_one_tap_fix).performClick();
        assertEquals("package:com.example.bad1", uninstallerFor());
        uninstall("com.example.bad1", 1);
        // After the first uninstall, the description, the list and the store each drop to one.
        assertEquals("1 problems found", text(page, R.id.tv_problem_desc));
        assertEquals(1, ((ListView) page.findViewById(R.id.lv_virus)).getAdapter().getCount());
        assertEquals(1, SecurityProblemDao.getUnHandleProblem().size());

        controller.pause().resume(); // back from the uninstaller
        assertEquals("package:com.example.bad2", uninstallerFor());
        uninstall("com.example.bad2", 0);
        // With nothing left, the chain ends on the safe page, and the store is empty.
        assertEquals(SecurityResultAdActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(SecurityProblemDao.getUnHandleProblem().isEmpty());
        controller.destroy();
    }

    @Test
    public void tapOnAHeaderDuringTheFixChainKeepsTheFixButtonOff() {
        problem("com.example.bad1", 0);
        problem("com.example.bad2", 0);
        ActivityController<SecurityScanResultActivity> controller = open();
        SecurityScanResultActivity page = controller.get();
        page.findViewById(R.id.tv_one_tap_fix).performClick();
        assertEquals("package:com.example.bad1", uninstallerFor());
        // A header tap in the middle of the chain would change the selection; the fix button must
        // stay disabled all the same.
        page.findViewById(R.id.layout_virus_header).performClick();
        assertFalse(page.findViewById(R.id.tv_one_tap_fix).isEnabled());
        controller.destroy();
    }

    @Test
    public void selectionFollowsTheKindAndABackedOutUninstallKeepsTheProblem() {
        problem("com.example.bad1", 0);
        problem("com.example.risky", 5);
        ActivityController<SecurityScanResultActivity> controller = open();
        SecurityScanResultActivity page = controller.get();
        // virus rows start selected, risky ones not; each header shows its section's state
        assertEquals(1, ((TriCheckBox) page.findViewById(R.id.layout_virus_header).findViewById(R.id.cb_selector)).getCheckStatus());
        assertEquals(3, ((TriCheckBox) page.findViewById(R.id.layout_malware_header).findViewById(R.id.cb_selector)).getCheckStatus());
        // Only the one selected row counts toward the button's label.
        assertEquals(app().getString(R.string.one_tap_solve) + " (1)", text(page, R.id.tv_one_tap_fix));

        page.findViewById(R.id.tv_one_tap_fix).performClick();
        assertEquals("package:com.example.bad1", uninstallerFor());
        controller.pause().resume(); // the user backed out of the uninstaller
        // After backing out, no next uninstaller starts and the fix button is enabled again.
        assertNull(nextStarted());
        assertTrue(page.findViewById(R.id.tv_one_tap_fix).isEnabled());
        page.onBackPressed();
        // Leaving the page removes nothing: both problems stay stored.
        assertEquals(2, SecurityProblemDao.getUnHandleProblem().size());
        controller.destroy();
    }
}
