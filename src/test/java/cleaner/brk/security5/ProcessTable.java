package cleaner.brk.security5;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The processes of the device that Robolectric plays: a table in the file $PROCESS_TABLE (set in
 * pom.xml) with this JVM's pid appended, one process a line, "USER PID CPU% RSS-in-kB NAME", which
 * stubs/bin/ps and stubs/bin/top print as the device's commands would. As the shadow of
 * ActivityManager it gives each process in the table its memory (Robolectric gives none), and
 * stopping a package ends its processes, whose rows leave the table.
 */
@Implements(ActivityManager.class)
public class ProcessTable extends ShadowActivityManager {
    static final File FILE = new File(System.getenv().getOrDefault("PROCESS_TABLE", "target/process-table")
            + "." + ProcessHandle.current().pid());

    static {
        FILE.deleteOnExit();
    }

    /** The played device runs these processes, each "USER PID CPU% RSS-in-kB NAME". */
    static synchronized void play(List<String> rows) {
        List<String> lines = new ArrayList<>(rows);
        lines.add(0, "# USER PID CPU% RSS(kB) NAME");
        File next = new File(FILE.getPath() + ".new");
        try {
            Files.write(next.toPath(), lines);
            Files.move(next.toPath(), FILE.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void play(String... rows) {
        play(Arrays.asList(rows));
    }

    /** The rows of the table, split into their columns; none without a table. */
    static synchronized List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : FILE.exists() ? Files.readAllLines(FILE.toPath()) : new ArrayList<String>()) {
                if (!line.startsWith("#")) {
                    rows.add(line.trim().split("\\s+"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    /** The names of the running processes. */
    static List<String> running() {
        List<String> names = new ArrayList<>();
        for (String[] row : rows()) {
            names.add(row[4]);
        }
        return names;
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        List<String[]> rows = rows();
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            for (String[] row : rows) {
                if (row[1].equals(String.valueOf(pids[i]))) {
                    infos[i].dalvikPss = Integer.parseInt(row[3]);
                }
            }
        }
        return infos;
    }

    @Implementation
    protected void killBackgroundProcesses(String packageName) {
        super.killBackgroundProcesses(packageName);
        synchronized (ProcessTable.class) {
            if (!FILE.exists()) {
                return;
            }
            List<String> left = new ArrayList<>();
            for (String[] row : rows()) {
                if (!row[4].equals(packageName) && !row[4].startsWith(packageName + ":")) {
                    left.add(String.join(" ", row));
                }
            }
            play(left);
        }
    }
}
