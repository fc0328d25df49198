package cleaner.brk.security5;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;

import cleaner.brk.security5.manager.BatteryMonitor;
import cleaner.brk.security5.manager.PackageInfoManager;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.model.repo.SecurityProblemDao;
import cleaner.brk.security5.service.ForegroundToolBarService;
import cleaner.brk.security5.service.LionWorkService;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J0: what ApplicationEx.onCreate sets up. */
public class AppStartJobTest extends AppTest {

    @Test
    public void startInitialisesDatabaseReceiversAndServices() {
        settle(1500);
        Set<String> started = new HashSet<>();
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(LionWorkService.class.getName()));
        assertTrue(started.contains(ForegroundToolBarService.class.getName()));

        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = app().getPackageName();
        info.virusName = "Test.Virus";
        SecurityProblemDao.addProblemInfo(info, true);
        assertEquals("Test.Virus", SecurityProblemDao.getUnHandleProblem().get(0).virusName);

        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        settle(300);
        assertEquals(42, BatteryMonitor.availBatteryPercent());
        // a battery broadcast without extras reads as level 0 (the receivers are the first app's, so checked here)
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        settle(300);
        assertEquals(0, BatteryMonitor.availBatteryPercent());

        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.added";
        shadowOf(app().getPackageManager()).installPackage(pkg);
        assertFalse(PackageInfoManager.getInstance().getPkgNameOfInstalledApp(false).contains("com.example.added"));
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        settle(300);
        assertTrue(PackageInfoManager.getInstance().getPkgNameOfInstalledApp(false).contains("com.example.added"));
    }
}
