/*
 * Exercises the security scan page. Infected apps are installed with an APK whose bytes are the
 * EICAR line, the scan activity is built from the intent the app would send, and the test waits
 * for it to start its next page. The class of that page gives the outcome:
 * SecurityScanResultActivity when problems were found, SecurityResultAdActivity otherwise. The
 * scan_type extra picks the kind: 32 is malware and 16 is a new-app scan naming package_name, as
 * the test comments state. The Wi-Fi tests instead read the status icons in the progress list once
 * every row is done.
 */
package cleaner.brk.security5;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import cleaner.brk.security5.activity.SecurityResultAdActivity;
import cleaner.brk.security5.activity.SecurityScanActivity;
import cleaner.brk.security5.activity.SecurityScanResultActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.model.pojo.ScanActionResult;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.model.repo.SecurityProblemDao;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Security scans, offline (no cloud look-up, no Wi-Fi checks). The app registers its package
 * receiver once per process, so the test that needs PACKAGE_ADDED runs first (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecurityScanJobTest extends AppTest {
    /** The EICAR test line: signatures.txt lists its MD5 as a virus. */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /**
     * Installs the app, broadcasts its addition, then idles the main looper so that the package
     * receiver has handled it before a scan starts.
     */
    private static void installInfected(String pkg) throws Exception {
        install(pkg, pkg, 0, apkFile(pkg, EICAR.getBytes(StandardCharsets.US_ASCII)));
        announce(pkg);
        shadowOf(Looper.getMainLooper()).idle(); // the package receiver runs on the main thread
    }

    /** Runs the scan page as the app starts it and returns the page it opens at the end. */
    private static Intent scan(Intent intent) throws Exception {
        // Clearing the active network is what keeps this scan offline; the Wi-Fi helper sets a
        // connected Wi-Fi instead.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A 60000 ms duration with no preparation delay means the sound keeps playing for longer
        // than any scan lasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0)); // the scan sound
        Robolectric.buildActivity(SecurityScanActivity.class, intent).setup();
        settleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null); // a scan is stretched to 5-14 s for show
        // Consumes and returns the intent the scan page started, so it does not leak into later
        // checks.
        return nextStarted();
    }

    private static String page(Intent started) {
        return started.getComponent().getClassName();
    }

    @Test
    public void fullScanReportsTheInfectedAppAndKeepsItUnhandled() throws Exception {
        installInfected("com.example.infected");
        Intent result = scan(new Intent(app(), SecurityScanActivity.class));
        assertEquals(SecurityScanResultActivity.class.getName(), page(result));
        // A full scan stores when it ran; with a default of 0, any stored time passes.
        assertTrue(AppPrefs.getLong("last_virus_scan", 0L) > 0);
        ActivityController<SecurityScanResultActivity> controller = Robolectric.buildActivity(SecurityScanResultActivity.class, result).setup();
        ListView virus = controller.get().findViewById(R.id.lv_virus);
        // One virus row, for the one infected app.
        assertEquals(1, virus.getAdapter().getCount());
        assertEquals("EICAR-Test-File", ((SecurityProblemInfo) virus.getAdapter().getItem(0)).virusName);
        controller.get().onBackPressed(); // leaving keeps it for later
        // Going back leaves the problem stored as unhandled, with the infected package first.
        assertEquals("com.example.infected", SecurityProblemDao.getUnHandleProblem().get(0).packageName);
        controller.destroy();

        // a malware scan looks for risky apps only: a virus-grade hit is not its finding
        assertEquals(SecurityResultAdActivity.class.getName(),
                page(scan(new Intent(app(), SecurityScanActivity.class).putExtra("scan_type", 32))));
    }

    /**
     * Nothing is installed, so the package named in the intent does not exist; the scan must still
     * end on the safe page and not fail.
     */
    @Test
    public void newAppScanOfAnAppAlreadyRemovedEndsSafe() throws Exception {
        // the new-app notification tapped after the app went away again
        Intent result = scan(new Intent(app(), SecurityScanActivity.class).putExtra("scan_type", 16)
                .putExtra("package_name", "com.example.gone"));
        assertEquals(SecurityResultAdActivity.class.getName(), page(result));
    }

    @Test
    public void newAppScanReportsAnInfectedApp() throws Exception {
        installInfected("com.example.fresh");
        Intent result = scan(new Intent(app(), SecurityScanActivity.class).putExtra("scan_type", 16)
                .putExtra("package_name", "com.example.fresh"));
        assertEquals(SecurityScanResultActivity.class.getName(), page(result));
        @SuppressWarnings("unchecked")
        List<ScanActionResult> results = (List<ScanActionResult>) result.getSerializableExtra("scan_result");
        assertEquals("com.example.fresh", ((List<SecurityProblemInfo>) results.get(0).payload).get(0).packageName);
    }

    @Test
    public void scanSoundPausesWhileHiddenAndIsReleasedWithThePage() {
        // Pausing must pause the sound and resuming must restart it. Finishing before destroy lets
        // the page release the player, which leaves the field null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<SecurityScanActivity> controller = Robolectric.buildActivity(SecurityScanActivity.class,
                new Intent(app(), SecurityScanActivity.class)).setup();
        controller.pause();
        assertFalse(controller.get().scanSound.isPlaying());
        controller.resume();
        assertTrue(controller.get().scanSound.isPlaying());
        controller.get().finish();
        controller.pause().stop().destroy();
        assertNull(controller.get().scanSound);
    }

    @Test
    public void newAppScanOfAnAppWhoseApkCannotBeReadIsNotShownSafe() throws Exception {
        // A null APK content gives a file that cannot be read. The new-app scan must report a
        // problem for it rather than a clean result.
        install("com.example.noapk", "No APK", 0, apkFile("com.example.noapk", null));
        Intent result = scan(new Intent(app(), SecurityScanActivity.class).putExtra("scan_type", 16)
                .putExtra("package_name", "com.example.noapk"));
        assertTrue(((List<ScanActionResult>) result.getSerializableExtra("scan_result")).get(0).hasProblem());
    }

    @Test
    public void wifiScanShowsAnOpenWifiAsAProblem() throws Exception {
        // Index 3 is the encryption row; an open network must show the warn icon there.
        assertEquals(R.drawable.ic_result_warn, status(wifiScan(), 3));
    }

    @Test
    public void wifiScanShowsAListedDnsServerAsAProblem() throws Exception {
        // Index 0 is the DNS row; a DNS server given through DHCP that the app lists must show the
        // warn icon.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = 85 | 255 << 8 | 113 << 16 | 7 << 24; // 85.255.113.7, first octet in the low byte as Android gives it
        shadowOf(app().getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        assertEquals(R.drawable.ic_result_warn, status(wifiScan(), 0));
    }

    /** Runs the Wi-Fi scan, connected to an open Wi-Fi, until all its rows are done. */
    private static ListView wifiScan() throws Exception {
        // connected to a Wi-Fi whose scan result names no encryption
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connection's BSSID matches the scan result's BSSID so that the app can find that
        // network's capabilities. Those name only "[ESS]", with no encryption.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(app().getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:01", "[ESS]", -50, 2412)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // scan_type 1 runs the Wi-Fi scan and shows its progress rows in this list.
        ListView rows = Robolectric.buildActivity(SecurityScanActivity.class, new Intent(app(), SecurityScanActivity.class)
                .putExtra("scan_type", 1)).setup().get().findViewById(R.id.lv_scan_process);
        // rows in type order: DNS, SSL, ARP, then encryption
        settleUntil(() -> rows.getAdapter().getCount() == 4 && ((ScanActionResult) rows.getAdapter().getItem(3)).state >= 3);
        return rows;
    }

    /**
     * Builds a fresh row view from the adapter and reads which drawable resource its status icon
     * was created from, so that resource ids are compared rather than images.
     */
    private static int status(ListView rows, int row) {
        View view = rows.getAdapter().getView(row, null, rows);
        return shadowOf(view.findViewById(R.id.iv_status).getBackground()).getCreatedFromResId();
    }
}
