/*
 * Checks what starting the application sets up: the two services it starts and the receivers that
 * keep battery and package data current. Started-service intents are drained into a set on every
 * poll, since the services may start after the test begins. A battery broadcast updates
 * BatteryMonitor's percentage. A package-added broadcast, not the package manager alone, brings a
 * new package into PackageInfoManager's list.
 */
package cleaner.brk.security5;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;

import cleaner.brk.security5.manager.BatteryMonitor;
import cleaner.brk.security5.manager.PackageInfoManager;
import cleaner.brk.security5.service.ForegroundToolBarService;
import cleaner.brk.security5.service.LionWorkService;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What ApplicationEx.onCreate sets up. */
public class AppStartJobTest extends AppTest {

    @Test
    public void startRegistersReceiversAndStartsServices() throws Exception {
        Set<String> started = new HashSet<>();
        settleUntil(() -> {
            Intent service;
            // Each call pops one started intent, so the set keeps those already seen across polls.
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                started.add(service.getComponent().getClassName());
            }
            return started.contains(LionWorkService.class.getName()) && started.contains(ForegroundToolBarService.class.getName());
        });
        assertTrue(started.contains(LionWorkService.class.getName()));
        assertTrue(started.contains(ForegroundToolBarService.class.getName()));

        // Level 42 on a scale of 100 must read as exactly 42 percent.
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        settleUntil(() -> BatteryMonitor.availBatteryPercent() == 42);
        assertEquals(42, BatteryMonitor.availBatteryPercent());
        // a battery broadcast without extras reads as level 0 (the receivers are the first app's, so checked here)
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        settleUntil(() -> BatteryMonitor.availBatteryPercent() == 0);
        assertEquals(0, BatteryMonitor.availBatteryPercent());

        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.added";
        // Installing the package in the package manager alone does not change the app's cached
        // list, as the assertFalse below shows; only the broadcast that follows does.
        shadowOf(app().getPackageManager()).installPackage(pkg);
        assertFalse(PackageInfoManager.getInstance().getPkgNameOfInstalledApp(false).contains("com.example.added"));
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        settleUntil(() -> PackageInfoManager.getInstance().getPkgNameOfInstalledApp(false).contains("com.example.added"));
        assertTrue(PackageInfoManager.getInstance().getPkgNameOfInstalledApp(false).contains("com.example.added"));
    }
}
