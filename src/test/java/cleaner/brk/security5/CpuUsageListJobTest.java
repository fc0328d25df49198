package cleaner.brk.security5;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Debug;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.activity.AppDetailActivity;
import cleaner.brk.security5.activity.CpuMenuActivity;
import cleaner.brk.security5.activity.CpuUsageListActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.model.pojo.ProcessItem;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.ProcessMonitor;
import cleaner.brk.security5.util.ResourceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

/** J8: the real-time CPU list and its sort menu, given the process list its refresh reads from top. */
@Config(shadows = CpuUsageListJobTest.PssByPid.class)
public class CpuUsageListJobTest extends AppTest {

    /** Robolectric reports no process memory: here a process uses its pid in kB (pid 0: none). */
    @Implements(ActivityManager.class)
    public static class PssByPid extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].dalvikPss = pids[i];
            }
            return infos;
        }
    }

    private static ProcessItem proc(String pkg, int pid, int cpu) {
        ProcessItem item = new ProcessItem();
        item.packageName = pkg;
        item.pid = pid;
        item.cpuUsage = cpu;
        return item;
    }

    /** Opens the page as the CPU card does and stops its refresh, which reads the host's top. */
    private static ActivityController<CpuUsageListActivity> open() throws Exception {
        ActivityController<CpuUsageListActivity> page = Robolectric.buildActivity(CpuUsageListActivity.class,
                new Intent(app(), CpuUsageListActivity.class).putExtra("back_to_main", true)).setup();
        Field task = CpuUsageListActivity.class.getDeclaredField("refreshTask");
        task.setAccessible(true);
        TaskScheduler.removeScheduledTask((Runnable) task.get(page.get()));
        settle(2000);
        return page;
    }

    @Test
    public void listShowsTheTotalAndRowsInTheOrderChosenInTheMenu() throws Exception {
        install("com.example.alpha", "Alpha", 0, null);
        install("com.example.beta", "Beta", 0, null);
        ActivityController<CpuUsageListActivity> controller = open();
        CpuUsageListActivity page = controller.get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_right_titile).getVisibility());
        page.findViewById(R.id.img_right_titile).performClick();
        Intent menuIntent = nextStarted();
        assertEquals(CpuMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        CpuMenuActivity menu = Robolectric.buildActivity(CpuMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.menu_memory).performClick();
        assertTrue(menu.isFinishing());
        controller.pause().resume();

        // busiest first, as top lists them; "top" itself and a process without memory are left out
        page.notifyChange(new ArrayList<>(Arrays.asList(proc("com.example.alpha", 200, 6),
                proc("com.example.beta", 300, 3), proc("top", 400, 1), proc("com.example.ghost", 0, 5))));
        settle(200);
        assertEquals("9%", text(page, R.id.tv_cpu_status));
        ListView list = page.findViewById(R.id.lv_cpu_usage_list);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list); // by memory: Beta (300 kB) first
        assertEquals("Beta", ((TextView) first.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("PID: 300", ((TextView) first.findViewById(R.id.tv_pid)).getText().toString());

        first.findViewById(R.id.layout_LinContainer).performClick();
        Intent detail = nextStarted();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("detail_type", 0));
        assertEquals("com.example.beta", detail.getStringExtra("package_name"));
    }

    @Test
    public void flaggedAppThatIsGoneIsDroppedAndAnIdleListStillShowsUse() throws Exception {
        install("com.example.alpha", "Alpha", 0, null);
        AppPrefs.setString("cpu_high_use_package_name", "com.example.hog.gone");
        AppPrefs.setLong("last_cpu_much_usage_time", System.currentTimeMillis());
        CpuUsageListActivity page = open().get();
        page.notifyChange(new ArrayList<>(Arrays.asList(proc("com.example.alpha", 200, 0))));
        settle(200);
        // no process of the flagged app: the flag is cleared and the header keeps its normal colour
        assertEquals("", AppPrefs.getString("cpu_high_use_package_name", "x"));
        assertEquals(ResourceUtils.getColor(R.color.color_FF072D3C),
                ((ColorDrawable) page.findViewById(R.id.layout_cpu_info).getBackground()).getColor());
        // every process at 0 %: the head gets 3..9 %, so the header never reads 0 %
        int shown = Integer.parseInt(text(page, R.id.tv_cpu_status).replace("%", ""));
        assertTrue(shown >= 3 && shown <= 9);
    }

    /** The flagged app runs as pid 500, as the device's ps would list it. */
    @Implements(ProcessMonitor.class)
    public static class HogRuns {
        @Implementation
        protected static int getPid(String processName) {
            return "com.example.hog".equals(processName) ? 500 : -1;
        }
    }

    @Test
    @Config(shadows = HogRuns.class)
    public void flaggedAppIsPinnedAboveTheBusiestWhateverTheSort() throws Exception {
        AppPrefs.setInt("cpu_sort_type", 1); // by PID
        AppPrefs.setString("cpu_high_use_package_name", "com.example.hog");
        CpuUsageListActivity page = open().get();
        page.notifyChange(new ArrayList<>(Arrays.asList(proc("com.example.alpha", 300, 15), proc("com.example.beta", 200, 2))));
        ListView list = page.findViewById(R.id.lv_cpu_usage_list);
        settleUntil(() -> list.getAdapter().getCount() == 3);
        ProcessItem pinned = (ProcessItem) list.getAdapter().getItem(0);
        assertEquals("com.example.hog", pinned.packageName);
        // above Alpha's 15 %, though Beta (2 %) heads the PID order
        assertTrue("pinned at " + pinned.cpuUsage, pinned.cpuUsage >= 17 && pinned.cpuUsage <= 19);
    }
}
