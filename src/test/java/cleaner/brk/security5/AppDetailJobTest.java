/*
 * Robolectric tests for AppDetailActivity, opened with the same extras the app's launcher uses.
 * Each test installs fake packages, opens the page with a detail type, and drives it by posting
 * EventBus events, setting AppPrefs or replaying a process table. It then checks the displayed
 * text, visibility, enabled state and the intents that the Stop and Uninstall buttons start. The
 * locale test changes the JVM default locale and restores it in a finally block so that later
 * tests are not affected.
 */
package cleaner.brk.security5;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.View;

import cleaner.brk.security5.activity.AppDetailActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.model.events.NetworkSpeedEvent;
import cleaner.brk.security5.model.events.RealTimeStatsEvent;
import cleaner.brk.security5.model.pojo.AppSpeed;

import com.batterystats.model.BatteryUsageItem;
import com.batterystats.model.RealTimeStatsData;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An app's detail page for battery (1), network (2) and CPU (3), with Stop and Uninstall. */
public class AppDetailJobTest extends AppTest {

    /** As IntentUtils.showAppDetailPage builds it. */
    private static ActivityController<AppDetailActivity> open(int type, String pkg) {
        // setup() runs the activity through create, start and resume, so the views are laid out
        // before the test reads them.
        return Robolectric.buildActivity(AppDetailActivity.class, new Intent(app(), AppDetailActivity.class)
                .putExtra("package_name", pkg).putExtra("detail_type", type).putExtra("is_system", false)).setup();
    }

    @Test
    public void networkDetailShowsTheAppsSpeedAndOpensStopAndUninstall() {
        install("com.example.app", "Some App", 0, null);
        ActivityController<AppDetailActivity> controller = open(2, "com.example.app");
        AppDetailActivity page = controller.get();
        assertEquals("Some App", text(page, R.id.tv_app_name));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_network).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layout_cpu).getVisibility());
        assertEquals(app().getString(R.string.tag_running), text(page, R.id.tv_tag2));
        // Posting a speed event for the package refreshes the network figures; the expected
        // strings carry a leading space.
        EventBus.getDefault().post(new NetworkSpeedEvent(new ArrayList<>(Arrays.asList(new AppSpeed("com.example.app", 500, 200)))));
        assertEquals(" 500 B/s", text(page, R.id.tv_speed_down));
        assertEquals(" 200 B/s", text(page, R.id.tv_speed_up));

        // Stop opens the system app-details screen for the package, and Uninstall sends
        // ACTION_DELETE with the same package URI.
        page.findViewById(R.id.tv_stop).performClick();
        Intent stop = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, stop.getAction());
        assertEquals("package:com.example.app", stop.getDataString());
        page.findViewById(R.id.tv_uninstall).performClick();
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.app", uninstall.getDataString());
        // Destroying the page lets it release its event subscriptions before the next test.
        controller.destroy();
    }

    @Test
    public void missingDetailTypeClosesThePage() {
        // Only create() runs here: without detail_type, the page finishes during onCreate.
        assertTrue(Robolectric.buildActivity(AppDetailActivity.class, new Intent(app(), AppDetailActivity.class)
                .putExtra("package_name", "com.example.app")).create().get().isFinishing());
    }

    @Test
    public void batteryAndCpuFiguresFollowTheAppsState() {
        install("com.example.app", "Some App", 0, null);
        install("com.example.idle", "Idle App", ApplicationInfo.FLAG_STOPPED, null);
        // These prefs mark which package is tagged as draining fast and which as using high CPU.
        AppPrefs.setString("draining_fast_package_name", "com.example.app");
        AppPrefs.setString("cpu_high_use_package_name", "com.example.idle");
        // battery: the flagged app is tagged and shows what the battery statistics report
        ActivityController<AppDetailActivity> battery = open(1, "com.example.app");
        assertEquals(app().getString(R.string.tag_draining_fast), text(battery.get(), R.id.tv_tag1));
        RealTimeStatsData data = new RealTimeStatsData();
        BatteryUsageItem item = new BatteryUsageItem();
        item.packageName = "com.example.app";
        item.power = 120;
        item.drain = 0.5;
        data.usageList.add(item);
        EventBus.getDefault().post(new RealTimeStatsEvent(data));
        // A power of 120 is shown with one decimal plus "mW", and a drain of 0.5 with two decimals
        // plus "%/h".
        assertEquals("120.0mW", text(battery.get(), R.id.tv_power));
        assertEquals("0.50%/h", text(battery.get(), R.id.tv_drain));
        battery.destroy();

        // CPU of a stopped app: zero figures, "Stopped", Stop disabled and its high-use flag cleared
        ActivityController<AppDetailActivity> cpu = open(3, "com.example.idle");
        assertEquals("CPU: 0%", text(cpu.get(), R.id.tv_cpu));
        assertEquals(app().getString(R.string.tag_stopped), text(cpu.get(), R.id.tv_tag2));
        assertFalse(cpu.get().findViewById(R.id.tv_stop).isEnabled());
        // The default "x" shows that the pref was actually written as an empty string, not just
        // left absent.
        assertEquals("", AppPrefs.getString("cpu_high_use_package_name", "x"));
        cpu.destroy();
    }

    @Test
    public void cpuDetailShowsWhatTopReportsUnderATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The Turkish locale changes how 'i' and 'I' convert between upper and lower case. The CPU
        // figure has to come through correctly anyway.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            install("com.example.app", "Some App", 0, null);
            // The replayed row names the app's package and carries the figure 42, which should
            // appear in the CPU text.
            ProcessTable.play("u0_a61 2101 42 20480 com.example.app");
            ActivityController<AppDetailActivity> cpu = open(3, "com.example.app");
            // The CPU figure arrives asynchronously, so the test waits for it before asserting.
            settleUntil(() -> text(cpu.get(), R.id.tv_cpu).contains("42"));
            assertTrue(text(cpu.get(), R.id.tv_cpu), text(cpu.get(), R.id.tv_cpu).contains("42"));
            cpu.destroy();
        } finally {
            // The saved default is restored even if an assertion fails.
            Locale.setDefault(locale);
        }
    }
}
