/*
 * Covers the home screen: the pager's pages, their cards and the activities they start. Tests fix
 * memory, battery temperature, storage and security problems through Robolectric shadows and DAOs,
 * then build MainActivity with a jump_target. They poll texts, because the cards fill after the
 * activity starts. Card clicks start activities after a delay, so click drains earlier starts and
 * waits for the new one. The page shown depends on jump_target, then on last_hot_dot_feature and
 * default_show_page in AppPrefs.
 */
package cleaner.brk.security5;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import cleaner.brk.security5.activity.BoostResultActivity;
import cleaner.brk.security5.activity.CoolerActivity;
import cleaner.brk.security5.activity.MainActivity;
import cleaner.brk.security5.activity.SecurityScanActivity;
import cleaner.brk.security5.activity.SecurityScanResultActivity;
import cleaner.brk.security5.activity.SettingActivity;
import cleaner.brk.security5.activity.ShortcutActivity;
import cleaner.brk.security5.activity.ShortcutSecurityActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.model.events.NetworkState;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.model.repo.LockerAppDao;
import cleaner.brk.security5.model.repo.SecurityProblemDao;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's three cards, its pages, settings entry and first-run shortcuts. */
public class HomeJobTest extends AppTest {

    /**
     * Builds MainActivity through create, start and resume with jump_target set to the given page
     * index.
     */
    private static MainActivity home(int jumpTarget) {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("jump_target", jumpTarget);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static int page(MainActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem();
    }

    /** Clicks the view and returns the activity it opens (the cards open it after a short delay). */
    private static Intent click(MainActivity activity, int id) throws Exception {
        // Empties the queue of started activities, so the intent returned below can only be one
        // that this click caused.
        while (nextStarted() != null) {
        }
        activity.findViewById(id).performClick();
        settleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    @Test
    public void cardsShowRealFiguresAndOpenTheirFeatures() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4000 MB in total with 1000 MB free gives the 75% in use that the memory card shows.
        memory.totalMem = 4000L * 1024 * 1024;
        memory.availMem = 1000L * 1024 * 1024;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 415 tenths of a degree is 41.5 °C, which the cooler card shows as 41 and passes on as
        // org_temperature 41.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 415));
        // 1000 blocks with 400 available leaves 600 in use, the 60% the storage card reads.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 400);
        SecurityProblemInfo problem = new SecurityProblemInfo();
        problem.packageName = app().getPackageName();
        // One unresolved problem recorded for this app becomes "1 risks not resolved", and the
        // one-element unHandle_problem list handed to the scan result page.
        SecurityProblemDao.addProblemInfo(problem, true);

        MainActivity activity = home(1);
        settleUntil(() -> "75%".equals(text(activity, R.id.tv_memory_percent)) && "41".equals(text(activity, R.id.tv_cpu_temp)));
        assertEquals("75%", text(activity, R.id.tv_memory_percent));
        assertEquals("41", text(activity, R.id.tv_cpu_temp));
        assertEquals(BoostResultActivity.class.getName(), click(activity, R.id.view_wave).getComponent().getClassName());
        Intent cooler = click(activity, R.id.layout_cpu_cooler);
        assertEquals(CoolerActivity.class.getName(), cooler.getComponent().getClassName());
        assertEquals(41, cooler.getIntExtra("org_temperature", -1));

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        settleUntil(() -> "1 risks not resolved".equals(text(activity, R.id.tv_security_status)));
        assertEquals("1 risks not resolved", text(activity, R.id.tv_security_status));
        Intent scan = click(activity, R.id.layout_security_scan);
        assertEquals(SecurityScanResultActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(1, ((List<?>) scan.getSerializableExtra("unHandle_problem")).size());
        Intent virus = click(activity, R.id.layout_virus_scan);
        assertEquals(SecurityScanActivity.class.getName(), virus.getComponent().getClassName());
        // The virus card opens SecurityScanActivity with scan_type 4.
        assertEquals(4, virus.getIntExtra("scan_type", -1));

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0);
        settleUntil(() -> "60%".equals(text(activity, R.id.tv_storage_percent)));
        assertEquals("60%", text(activity, R.id.tv_storage_percent));

        assertEquals(SettingActivity.class.getName(), click(activity, R.id.iv_setting).getComponent().getClassName());
        // Back on the home screen finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jumpTargetOpensThatPageAndOtherwiseTheDefaultOne() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("jump_target", 2)).setup();
        // An explicit jump_target of 2 opens page 2.
        assertEquals(2, page(home.get()));
        AppPrefs.setInt("last_hot_dot_feature", 0);
        AppPrefs.setInt("default_show_page", 0);
        // With jump_target 7 the page falls back to default_show_page, 0 here, while the hot-dot
        // feature is 0.
        home.newIntent(new Intent(app(), MainActivity.class).putExtra("jump_target", 7));
        assertEquals(0, page(home.get()));
        AppPrefs.setInt("last_hot_dot_feature", 16); // the security hot dot
        // With no jump_target, hot-dot feature 16 picks the security page, index 2, over
        // default_show_page 0.
        home.newIntent(new Intent(app(), MainActivity.class));
        assertEquals(2, page(home.get()));
    }

    /** All pages sit in the pager from the start; one first shown by a swipe still follows events. */
    @Test
    public void aPageOpenedBySwipingFollowsEvents() throws Exception {
        MainActivity activity = home(0);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The event is posted on every poll rather than once, so the check passes as soon as the
        // page first shown by the swipe handles one and shows the scanning text.
        settleUntil(() -> {
            EventBus.getDefault().post(new NetworkState("scaning", null, 0, null));
            return app().getString(R.string.scanning).equals(text(activity, R.id.tv_network_name));
        });
        assertEquals(app().getString(R.string.scanning), text(activity, R.id.tv_network_name));
    }

    @Test
    public void firstRunCreatesBothShortcutsOnce() {
        // With the flag cleared, the first home start creates the shortcuts. The second start must
        // find the flag set and add none, so exactly two install broadcasts are counted.
        AppPrefs.setBoolean("shortcut_create", false);
        home(1);
        home(1);
        List<String> targets = new ArrayList<>();
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
            // Only launcher install-shortcut broadcasts are counted; each carries its target
            // intent in EXTRA_SHORTCUT_INTENT.
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
                targets.add(shortcut.getComponent().getClassName());
            }
        }
        assertEquals(2, targets.size());
        assertTrue(targets.contains(ShortcutActivity.class.getName()));
        assertTrue(targets.contains(ShortcutSecurityActivity.class.getName()));
        assertTrue(AppPrefs.getBoolean("shortcut_create", false));
    }

    @Test
    public void lockerCardCountsTheLockedApps() throws Exception {
        for (String pkg : new String[]{"com.example.a", "com.example.b", "com.example.c", "com.example.d", "com.example.e"}) {
            LockerAppDao.addLockerApp(pkg);
        }
        // Waits until the DAO reports all five apps before the home screen reads them.
        settleUntil(() -> LockerAppDao.getLockerAppList().size() == 5);
        MainActivity activity = home(2);
        // The check view turning GONE is the sign that the locker card has loaded its count.
        settleUntil(() -> activity.findViewById(R.id.tv_locker_card_check).getVisibility() == View.GONE);
        assertEquals("Apps locked: 5", text(activity, R.id.tv_locker_card_des));
    }
}
