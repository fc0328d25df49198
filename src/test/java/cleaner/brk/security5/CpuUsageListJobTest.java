/*
 * Tests the CPU usage page, which reads process rows from ProcessTable and lists each process with
 * its CPU share, memory and PID. It leaves out this app, top and any process with no memory. Each
 * test seeds installed apps and AppPrefs before open, then polls the list, because the refresh
 * fills it on a later looper turn. The sort type and the flagged high-CPU package in AppPrefs
 * decide the order. A flagged package is pinned first, and the flag is cleared when none of its
 * processes run. close stops the page so its repeating refresh ends with the test.
 */
package cleaner.brk.security5;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.activity.AppDetailActivity;
import cleaner.brk.security5.activity.CpuMenuActivity;
import cleaner.brk.security5.activity.CpuUsageListActivity;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.model.pojo.ProcessItem;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.ResourceUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The real-time CPU list of the processes the device runs (read from top) and its sort menu. */
@Config(shadows = ProcessTable.class)
public class CpuUsageListJobTest extends AppTest {
    /**
     * Kept as a field so close can pause, stop and destroy the page that open built; it stays null
     * when a test never opened one.
     */
    private ActivityController<CpuUsageListActivity> controller;

    /** Opens the page as the CPU card does; its refresh reads top at once and every 4 s. */
    private CpuUsageListActivity open() {
        controller = Robolectric.buildActivity(CpuUsageListActivity.class,
                new Intent(app(), CpuUsageListActivity.class).putExtra("back_to_main", true)).setup();
        return controller.get();
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Asks the adapter for a fresh row view at position row, passing null as the recycled view,
     * and reads the text of the TextView with the given id.
     */
    private static String cell(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheRunningProcessesWithCpuAndMemoryInTheOrderChosenInTheMenu() throws Exception {
        install("com.example.alpha", "Alpha", 0, null);
        install("com.example.beta", "Beta", 0, null);
        // this app and top itself are left out, and so is a process without memory
        ProcessTable.play("u0_a50 400 2 81920 " + app().getPackageName(), "u0_a61 200 6 20480 com.example.alpha",
                "u0_a62 300 3 40960 com.example.beta", "u0_a63 500 5 0 com.example.ghost");
        CpuUsageListActivity page = open();
        ListView list = page.findViewById(R.id.lv_cpu_usage_list);
        settleUntil(() -> list.getAdapter().getCount() > 0);
        // The header total is the sum over the listed rows: Alpha's 6 plus Beta's 3 gives 9 %.
        // This app's 2 and the memoryless ghost's 5 are not counted.
        assertEquals("9%", text(page, R.id.tv_cpu_status));
        assertEquals(2, list.getAdapter().getCount());
        // busiest first, as top lists them
        assertEquals("Alpha", cell(list, 0, R.id.tv_app_name));
        assertEquals(app().getString(R.string.cpu_use, "6%"), cell(list, 0, R.id.tv_cpu_usage));
        // The memory column from ps is in kilobytes: 20480 becomes 20480 * 1024 bytes before
        // formatting.
        assertEquals(app().getString(R.string.cpu_memory_use, FileSizeFormatter.formatFileSize(app(), 20480 * 1024L, true)),
                cell(list, 0, R.id.tv_memory_usage));

        page.findViewById(R.id.img_right_titile).performClick();
        Intent menuIntent = nextStarted();
        assertEquals(CpuMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        CpuMenuActivity menu = Robolectric.buildActivity(CpuMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.menu_memory).performClick();
        assertTrue(menu.isFinishing());
        // The menu choice only shows after the page pauses and resumes, from its next refresh,
        // which the wait below polls for.
        controller.pause().resume();
        // by memory from the next refresh on: Beta first
        settleUntil(() -> cell(list, 0, R.id.tv_app_name).equals("Beta"));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("PID: 300", ((TextView) first.findViewById(R.id.tv_pid)).getText().toString());
        first.findViewById(R.id.layout_LinContainer).performClick();
        Intent detail = nextStarted();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row opens the detail page with detail_type 3 and the row's package name.
        assertEquals(3, detail.getIntExtra("detail_type", 0));
        assertEquals("com.example.beta", detail.getStringExtra("package_name"));
    }

    @Test
    public void flaggedAppThatIsGoneIsDroppedAndAnIdleListStillShowsUse() throws Exception {
        install("com.example.alpha", "Alpha", 0, null);
        ProcessTable.play("u0_a61 200 0 20480 com.example.alpha");
        AppPrefs.setString("cpu_high_use_package_name", "com.example.hog.gone");
        AppPrefs.setLong("last_cpu_much_usage_time", System.currentTimeMillis());
        CpuUsageListActivity page = open();
        ListView list = page.findViewById(R.id.lv_cpu_usage_list);
        // Waits for the list and for the cleared flag; the default "x" keeps the check false until
        // the key holds an empty string.
        settleUntil(() -> list.getAdapter().getCount() > 0 && AppPrefs.getString("cpu_high_use_package_name", "x").isEmpty());
        // no process of the flagged app: the flag is cleared and the header keeps its normal colour
        assertEquals("", AppPrefs.getString("cpu_high_use_package_name", "x"));
        assertEquals(ResourceUtils.getColor(R.color.color_FF072D3C),
                ((ColorDrawable) page.findViewById(R.id.layout_cpu_info).getBackground()).getColor());
        // every process at 0 %: the head gets 3..9 %, so the header never reads 0 %
        int shown = Integer.parseInt(text(page, R.id.tv_cpu_status).replace("%", ""));
        assertTrue(shown >= 3 && shown <= 9);
    }

    @Test
    public void flaggedAppIsPinnedAboveTheBusiestWhateverTheSort() throws Exception {
        install("com.example.alpha", "Alpha", 0, null);
        install("com.example.beta", "Beta", 0, null);
        // Sort type 1 orders by PID, so without pinning Beta (200) would lead Alpha (300) and the
        // hog (500).
        AppPrefs.setInt("cpu_sort_type", 1); // by PID
        AppPrefs.setString("cpu_high_use_package_name", "com.example.hog");
        ProcessTable.play("u0_a61 300 15 20480 com.example.alpha", "u0_a62 200 2 40960 com.example.beta",
                "u0_a63 500 1 10240 com.example.hog");
        CpuUsageListActivity page = open();
        ListView list = page.findViewById(R.id.lv_cpu_usage_list);
        settleUntil(() -> list.getAdapter().getCount() == 3);
        ProcessItem pinned = (ProcessItem) list.getAdapter().getItem(0);
        // The pinned row's CPU share is raised above the busiest row: with Alpha at 15 %, the hog,
        // whose own row reads 1 %, shows 17 to 19 %.
        assertEquals("com.example.hog", pinned.packageName);
        // above Alpha's 15 %, though Beta (2 %) heads the PID order
        assertTrue("pinned at " + pinned.cpuUsage, pinned.cpuUsage >= 17 && pinned.cpuUsage <= 19);
    }

    @Test
    public void flaggedAppIsFoundAmongThousandsOfProcesses() throws Exception {
        install("com.example.alpha", "Alpha", 0, null);
        AppPrefs.setString("cpu_high_use_package_name", "com.example.hog");
        List<String> rows = new ArrayList<>(Arrays.asList("u0_a61 300 15 20480 com.example.alpha"));
        // Three thousand kernel-thread rows, for PIDs 3000 to 5999, put the flagged row at the end
        // of a long output, so reading must go on past them to find it.
        for (int pid = 3000; pid < 6000; pid++) {
            rows.add("root " + pid + " 0 512 kworker/" + pid); // ps prints more than a pipe holds
        }
        rows.add("u0_a63 500 1 10240 com.example.hog");
        ProcessTable.play(rows);
        ListView list = open().findViewById(R.id.lv_cpu_usage_list);
        settleUntil(() -> list.getAdapter().getCount() > 0);
        // Though it comes last in the output, the hog is still pinned to the first row.
        assertEquals("com.example.hog", ((ProcessItem) list.getAdapter().getItem(0)).packageName);
    }
}
