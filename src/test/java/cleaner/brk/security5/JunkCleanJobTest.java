/*
 * Tests the junk-clean flow against real files under external storage. The first test writes a
 * cache file for an installed package, an APK in Download and a file for a package that is not
 * installed. It waits for the start-up pre-scan, checks each section's size, then cleans and
 * expects the result page with the bytes freed. The second sets last_junk_clean one hour back, so
 * the page skips the scan and shows the best result at once.
 */
package cleaner.brk.security5;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.activity.JunkCleanActivity;
import cleaner.brk.security5.activity.JunkCleanResultActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.util.IntentUtils;

import com.garbage.api.JunkScanManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class JunkCleanJobTest extends AppTest {

    /**
     * Writes size zero bytes at path under external storage, creating any missing parent folders
     * first, and returns the file.
     */
    private static File write(String path, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private static Intent start() {
        return IntentUtils.createActivityStartIntentWithFrom(app(), JunkCleanActivity.class, "home");
    }

    /**
     * Each section is a list whose header row holds tv_junk_size, and the size is read from that
     * header.
     */
    private static String sectionSize(JunkCleanActivity activity, int list) {
        return ((TextView) activity.findViewById(list).findViewById(R.id.tv_junk_size)).getText().toString();
    }

    @Test
    public void scansListsAndCleansRealFiles() throws Exception {
        AppPrefs.setLong("last_junk_clean", 0L);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        // Registering the package makes its Android/data cache count as cache junk, while
        // com.example.gone, with no such package, ends up as residual junk.
        shadowOf(app().getPackageManager()).installPackage(info);
        File cache = write("Android/data/com.example.installed/cache/c.bin", 1000);
        File apk = write("Download/old.apk", 2000);
        File left = write("Android/data/com.example.gone/files/f.dat", 3000);
        // the start-up pre-scan runs first, as it does before a user reaches the screen
        settleUntil(() -> JunkScanManager.getInstance(app()).hasValidCache());

        JunkCleanActivity activity = Robolectric.buildActivity(JunkCleanActivity.class, start()).setup().get();
        // the finished scan lists the items of the first section (the header is the list's first row)
        settleUntil(() -> ((ListView) activity.findViewById(R.id.lv_cache_junk)).getAdapter().getCount() > 1);
        // Sizes are shown in kB of 1000 bytes: a 1000-byte file reads 1.00 kB.
        assertEquals("1.00 kB", sectionSize(activity, R.id.lv_cache_junk));
        assertEquals("2.00 kB", sectionSize(activity, R.id.lv_apk_junk));
        assertEquals("3.00 kB", sectionSize(activity, R.id.lv_residual_junk));
        // The total is 1000 + 2000 + 3000 = 6000 bytes, split between a number view and a unit
        // view.
        assertEquals("6.00kB", text(activity, R.id.tv_junk_total_size) + text(activity, R.id.tv_junk_total_size_unit));

        activity.findViewById(R.id.btn_action).performClick();
        // Waits until all three files are deleted and an activity has been started.
        settleUntil(() -> !(cache.exists() || apk.exists() || left.exists()) && shadowOf(app()).peekNextStartedActivity() != null);
        assertFalse(cache.exists() || apk.exists() || left.exists());
        Intent started = nextStarted();
        assertEquals(JunkCleanResultActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(6000L, started.getLongExtra("intent_data", 0));
    }

    @Test
    public void secondVisitWithinTwoHoursOfFullCleanShowsResult() {
        // One hour ago falls inside the two-hour window, so the page finishes at once and starts
        // the result page.
        AppPrefs.setLong("last_junk_clean", System.currentTimeMillis() - 3600000L);
        JunkCleanActivity activity = Robolectric.buildActivity(JunkCleanActivity.class, start()).setup().get();
        assertTrue(activity.isFinishing());
        Intent started = nextStarted();
        assertEquals(JunkCleanResultActivity.class.getName(), started.getComponent().getClassName());
        JunkCleanResultActivity result = Robolectric.buildActivity(JunkCleanResultActivity.class, started).setup().get();
        assertEquals(app().getString(R.string.junk_clean_result_status_best), text(result, R.id.tv_clean_result_status));
    }
}
