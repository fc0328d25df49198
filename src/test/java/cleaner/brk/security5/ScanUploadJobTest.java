package cleaner.brk.security5;

import android.content.Intent;
import android.content.pm.PackageInfo;

import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.SecurityScanCache;
import cleaner.brk.security5.model.events.ScanFinishedEvent;
import cleaner.brk.security5.model.repo.RiskAppHashDao;
import cleaner.brk.security5.scan.VirusScanAction;
import cleaner.brk.security5.util.DateUtils;

import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

import server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A virus scan's results reach the server once, by the scan's event and by the upload alarm. */
@Config(shadows = ServerAddress.class)
public class ScanUploadJobTest extends AppTest {
    private static StubServer server;

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Counts the finished scans. */
    public static class Scans {
        final AtomicInteger finished = new AtomicInteger();

        public void onEventMainThread(ScanFinishedEvent event) {
            finished.incrementAndGet();
        }
    }

    /** Installs an app whose APK holds the given bytes, as the system announces it; returns its MD5. */
    private static String install(String pkg, String apkContent) throws Exception {
        install(pkg, null, 0, apkFile(pkg, apkContent.getBytes("UTF-8")));
        announce(pkg);
        // the scans' package list is dropped on the broadcast, on a worker
        settleUntil(() -> {
            for (PackageInfo info : SecurityScanCache.getInstance().getPackageListToScan(true)) {
                if (info.packageName.equals(pkg)) {
                    return true;
                }
            }
            return false;
        });
        byte[] md5 = MessageDigest.getInstance("MD5").digest(apkContent.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, md5));
    }

    @Test
    public void scanResultsAreUploadedOnceAndRemembered() throws Exception {
        String first = install("com.example.first", "first apk");

        // server down: nothing is remembered, so the next scan tries again
        Scans scans = new Scans();
        EventBus.getDefault().register(scans);
        new VirusScanAction(null, 4).start();
        settleUntil(() -> scans.finished.get() == 1);
        EventBus.getDefault().unregister(scans);
        settle(1000); // the upload fails at once
        assertEquals(Collections.emptyList(), RiskAppHashDao.getRiskAppHashcodeUploadedList());
        assertEquals("", AppPrefs.getString("day_of_virus_upload", ""));

        server = StubServer.start(0);
        ServerAddress.port = server.getPort();
        new VirusScanAction(null, 4).start();
        settleUntil(() -> RiskAppHashDao.getRiskAppHashcodeUploadedList().contains(first));
        assertEquals(1, server.getUploads().size());
        assertTrue(server.getUploads().get(0).contains(first));
        assertTrue(RiskAppHashDao.getRiskAppHashcodeUploadedList().contains(first));
        assertEquals(DateUtils.getDateStringForToday(), AppPrefs.getString("day_of_virus_upload", ""));

        // the upload alarm sends only what the server has not had yet
        String second = install("com.example.second", "second apk");
        app().sendBroadcast(new Intent("cleaner.brk.security5.action.alarm").putExtra("alarm_type", 256));
        settleUntil(() -> RiskAppHashDao.getRiskAppHashcodeUploadedList().contains(second));
        List<String> uploads = server.getUploads();
        assertEquals(2, uploads.size());
        assertTrue(uploads.get(1).contains(second));
        assertFalse(uploads.get(1).contains(first));
        assertTrue(RiskAppHashDao.getRiskAppHashcodeUploadedList().containsAll(java.util.Arrays.asList(first, second)));
    }
}
