/*
 * Three scans of ShortcutSecurityActivity; sorting by name makes the test that installs apps run
 * first. install adds a user app, with or without an APK file, and announces it. scan opens the
 * shortcut activity and waits until one result panel is fully shown. Only the app whose APK holds
 * the EICAR line may appear in the danger grid, and its result must reach
 * SecurityScanResultActivity. With only a system app, or with no infected app, the safe panel
 * shows, and in the second case the activity then finishes.
 */
package cleaner.brk.security5;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.GridView;

import cleaner.brk.security5.activity.SecurityScanResultActivity;
import cleaner.brk.security5.activity.ShortcutSecurityActivity;
import cleaner.brk.security5.manager.PackageInfoManager;
import cleaner.brk.security5.model.pojo.ScanActionResult;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The one-tap virus-scan shortcut scans the installed apps and shows its safe or danger panel.
 * The package receiver is registered once per JVM (on the first test's app), so the test that
 * installs apps runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VirusShortcutJobTest extends AppTest {

    /** Installs a user app whose APK holds the given bytes (null: the APK file is missing). */
    private static void install(String packageName, byte[] apk) throws IOException {
        // Flags 0 makes this a user app, unlike the FLAG_SYSTEM install in the system-apps test.
        install(packageName, null, 0, apkFile(packageName, apk));
        announce(packageName);
    }

    /** Runs the scan until its safe or danger panel shows. */
    private static ShortcutSecurityActivity scan() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app(), ShortcutSecurityActivity.class));
        ShortcutSecurityActivity activity = Robolectric.buildActivity(ShortcutSecurityActivity.class, intent).setup().get();
        settleUntil(() -> shown(activity.findViewById(R.id.layout_result_safe)) || shown(activity.findViewById(R.id.layout_result_danger)));
        return activity;
    }

    private static boolean shown(View panel) {
        // Alpha must be 1 as well as VISIBLE, because a panel can be visible while still fading
        // in, and a check during the fade would read it too early.
        return panel.getVisibility() == View.VISIBLE && panel.getAlpha() == 1f;
    }

    @Test
    public void dangerPanelListsTheInfectedApp() throws Exception {
        // the EICAR test line, whose MD5 is listed in the stand-in's signatures.txt
        String eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
        install("com.example.infected", eicar.getBytes("US-ASCII"));
        install("com.example.noapk", null);
        // The scan starts only after both packages are in the installed list, so neither one is
        // missed because of timing.
        settleUntil(() -> PackageInfoManager.getInstance().getPkgNameOfInstalledApp(false)
                .containsAll(Arrays.asList("com.example.infected", "com.example.noapk")));

        ShortcutSecurityActivity activity = scan();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_result_danger).getVisibility());
        GridView danger = activity.findViewById(R.id.grid_danger_apps);
        // The grid holds one item: the app with no APK file is not reported, so only
        // com.example.infected is listed.
        assertEquals(1, danger.getAdapter().getCount());
        assertEquals("com.example.infected", danger.getAdapter().getItem(0));

        activity.findViewById(R.id.tv_danger_view).performClick();
        settleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent result = nextStarted();
        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        // The extra is a Serializable list; the payload of its first result holds the problem
        // infos, and the first of those names the infected package.
        ScanActionResult virus = ((List<ScanActionResult>) result.getSerializableExtra("scan_result")).get(0);
        assertEquals("com.example.infected", ((List<SecurityProblemInfo>) virus.payload).get(0).packageName);
    }

    @Test
    public void safePanelOnADeviceOfSystemAppsOnly() throws Exception {
        // Here the app's own package is installed with FLAG_SYSTEM, and the scan must then report
        // the device as safe.
        install(app().getPackageName(), null, ApplicationInfo.FLAG_SYSTEM, null);
        PackageInfoManager.getInstance().getPackageInfoList(true);
        assertEquals(View.VISIBLE, scan().findViewById(R.id.layout_result_safe).getVisibility());
    }

    @Test
    public void safePanelWithoutInfectedAppsThenCloses() throws Exception {
        ShortcutSecurityActivity activity = scan();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_result_safe).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_result_danger).getVisibility());
        // After the safe panel the activity closes by itself, so the test waits for isFinishing
        // instead of calling finish.
        settleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
