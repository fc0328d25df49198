/*
 * Finds and measures running processes by running the shell commands ps and top and parsing their
 * text output column by column. Each reader method starts the command, closes the command's input
 * stream, then reads its stdout line by line. Failures are swallowed, so callers get -1, an empty
 * or partial list, null or a partly filled item instead of an exception. ps rows are split on runs
 * of whitespace, with the pid taken from the second column and the name from the last. top output
 * is located by its header row, whose "pid" and "cpu" columns give the indexes read from the rows
 * below it. CPU results come back in AppItem, with the pid in uid and the CPU percent in
 * versionCode.
 */
package cleaner.brk.security5.util;

import android.app.ActivityManager;
import android.content.Context;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.pojo.AppItem;
import cleaner.brk.security5.model.pojo.ItemState;
import cleaner.brk.security5.stats.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProcessMonitor {
    /**
     * Returns the pid from the first ps row whose text ends with processName. It returns -1 when
     * no row matches, the command cannot be started, or the second column is not a number. For the
     * row "u0_a12   1234  567 ... com.example.app", whitespace collapses to single spaces and
     * split(" ")[1] is "1234".
     */
    public static int getPid(String processName) {
        String matchedLine = null;
        int pid = -1;
        Process process = null;
        BufferedReader bufferedReader = null;
        DataOutputStream dataOutputStream = null;
        try {
            // If exec throws, bufferedReader stays null and the read below fails; the next catch
            // absorbs that, so -1 is returned.
            process = Runtime.getRuntime().exec("ps");
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dataOutputStream.flush();
        } catch (Throwable th) {
            // the output is still read below with whatever was set up
        }
        try {
            if (dataOutputStream != null) {
                // ps takes no input, so its stdin is closed before stdout is read.
                dataOutputStream.close();
            }
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                } else if (readLine.endsWith(processName)) {
                    matchedLine = readLine;
                    break;
                }
            }
            // The process is destroyed and then waited on, so it is ended even when reading
            // stopped early at a match.
            process.destroy();
            process.waitFor();
        } catch (Throwable th) {
        }
        try {
            if (!StringUtils.isEmpty(matchedLine)) {
                pid = Integer.valueOf(matchedLine.replaceAll("\\s+", " ").split(" ")[1]);
            }
        } catch (Throwable th) {
        }
        return pid;
    }

    /**
     * Lists ps rows as ItemState entries. The name is the last column, pid is the second, and
     * memorySize carries what getMemorySizebyPid returns for that pid.
     */
    public static ArrayList<ItemState> getRunningAppList(boolean onlyUserApps) {
        BufferedReader bufferedReader = null;
        ApplicationEx applicationEx = ApplicationEx.getInstance();
        ArrayList<ItemState> runningApps = new ArrayList<>();
        Process process = null;
        DataOutputStream dataOutputStream = null;
        try {
            process = Runtime.getRuntime().exec("ps");
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dataOutputStream.flush();
        } catch (Throwable th) {
            // the output is still read below with whatever was set up
        }
        try {
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // Each row is parsed in its own try, so a row that fails is skipped without ending
                // the loop. The ps header, whose second column is "PID", fails this way; with
                // onlyUserApps false every row is tried, so this is how the header is dropped.
                try {
                    // "u0" rows are processes of user 0; the ps command itself is skipped
                    if (!onlyUserApps || (readLine.toLowerCase().startsWith("u0") && !readLine.matches(".*\\sps\\s*"))) {
                        String row = readLine.replaceAll("\\s+", " ");
                        ItemState itemState = new ItemState();
                        String[] split = row.split(" ");
                        // For "u0_a45 2345 ... com.example.app" the name is "com.example.app" and
                        // the pid is 2345.
                        itemState.name = split[split.length - 1];
                        itemState.pid = Integer.valueOf(split[1]);
                        // One memory lookup is made for every row that is kept.
                        itemState.memorySize = SystemUtils.getMemorySizebyPid(applicationEx, itemState.pid);
                        runningApps.add(itemState);
                    }
                } catch (Exception e) {
                }
            }
            // An exception anywhere in this block still returns the rows collected before it.
            process.destroy();
            process.waitFor();
        } catch (Throwable th) {
        }
        return runningApps;
    }

    /**
     * Finds this process's name by matching its own pid against ActivityManager's list of running
     * app processes. It returns "" when the manager is unavailable or no entry has that pid.
     */
    public static String getCurrentProcessName(Context context) {
        int myPid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {
                if (runningAppProcessInfo.pid == myPid) {
                    return runningAppProcessInfo.processName;
                }
            }
        }
        return "";
    }

    /**
     * Sums the CPU percent, kept in versionCode, of the first 15 top rows, leaving out this app
     * and top itself. Rows at 12% and 3% give 15, and an empty or failed top result gives 0.
     */
    public static int getRealTimeCpuInfoWithFilter() {
        int totalCpu = 0;
        for (AppItem appItem : getRealTimeCpuUsageList(15, true)) {
            totalCpu += appItem.versionCode;
        }
        return totalCpu;

    }

    /**
     * Returns the top row whose name, cut at the first ":", equals processName, or null if no row
     * matches or reading fails. Lines are lowercased before the comparison, so only a lowercase
     * processName can match.
     */
    public static AppItem getRealTimeCpuInfoForName(String processName) {
        StringBuilder stringBuilder = new StringBuilder("top -d 1 -n 1 -s cpu -m ");
        // top takes one sample sorted by CPU and lists at most 20 rows, so a process outside those
        // rows is not found.
        stringBuilder.append(20);
        BufferedReader bufferedReader = null;
        DataOutputStream dataOutputStream = null;
        try {
            Process process = Runtime.getRuntime().exec(stringBuilder.toString());
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dataOutputStream.flush();
            // waitFor runs before any output is read, so the output of the single top iteration is
            // read after the process ends.
            process.waitFor();
        } catch (Throwable th) {
            // the output is still read below with whatever was set up
        }
        int pidIndex = -1;
        int cpuIndex = -1;
        String[] split = null;
        String name = null;
        AppItem appItem = null;
        try {
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            boolean headerFound = false;
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    return null;
                }
                // Locale.US keeps "PID" as "pid", so the header check below does not depend on the
                // device locale.
                readLine = readLine.toLowerCase(Locale.US);
                // Only a line holding both "pid" and "name" counts as the header, and every line
                // above it is ignored.
                if (readLine.contains("pid") && readLine.contains("name")) {
                    readLine = readLine.replaceAll("\\s+", " ");
                    if (readLine.startsWith(" ")) {
                        readLine = readLine.substring(1);
                    }
                    split = readLine.split(" ");
                    for (int i = 0; i < split.length; i++) {
                        // Prefix matching lets a header such as "cpu%" set cpuIndex.
                        if (split[i].startsWith("pid")) {
                            pidIndex = i;
                        } else if (split[i].startsWith("cpu")) {
                            cpuIndex = i;
                        }
                    }
                    headerFound = true;
                } else if (headerFound) {
                    readLine = readLine.replaceAll("\\s+", " ");
                    if (readLine.startsWith(" ")) {
                        readLine = readLine.substring(1);
                    }
                    split = readLine.split(" ");
                    name = split[split.length - 1];
                    // A name such as "com.example.app:remote" is compared as "com.example.app".
                    if (name.contains(":")) {
                        name = name.split(":")[0];
                    }
                    if (name.equals(processName)) {
                        appItem = new AppItem();
                        // The loop breaks here so that split and name still hold the matched row
                        // for the parsing below.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
            return null;
        } catch (Throwable th) {
            return null;
        }
        // If the header had no pid or cpu column, the index is -1 and the lookup throws. The item
        // is then returned with only the fields set before the failure.
        try {
            appItem.uid = Integer.valueOf(split[pidIndex]);
            appItem.versionCode = Integer.valueOf(split[cpuIndex].replace("%", ""));
            appItem.appName = name;
        } catch (Exception e) {
            Logger.error(e);
        } catch (Throwable th) {
            // the partly filled item is returned
        }
        return appItem;
    }

    /**
     * Returns one AppItem for each top row after the header, with pid in uid, CPU percent in
     * versionCode and the name before any ":" in appName. count is passed to top's -m option as
     * the row limit. A row that cannot be parsed ends the whole loop through the outer catch, but
     * the rows added before it are still returned.
     */
    public static List<AppItem> getRealTimeCpuUsageList(int count, boolean skipSelfAndTop) {
        DataOutputStream dataOutputStream = null;
        int pidIndex = -1;
        List<AppItem> cpuUsageList = new ArrayList<>();
        String command = "top -d 1 -n 1 -s cpu -m " + count;
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dataOutputStream.flush();
            process.waitFor();
        } catch (Throwable th) {
            // the output is still read below with whatever was set up
        }
        try {
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            int cpuIndex = -1;
            boolean headerFound = false;
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // This lowercases with the default locale, which is why "pıd" is also checked
                // below.
                readLine = readLine.toLowerCase();
                // "pıd" is "PID" lowercased under a Turkish locale
                if ((readLine.contains("pid") || readLine.contains("pıd")) && readLine.contains("name")) {
                    readLine = readLine.replaceAll("\\s+", " ");
                    if (readLine.startsWith(" ")) {
                        readLine = readLine.substring(1);
                    }
                    String[] split = readLine.split(" ");
                    for (int i = 0; i < split.length; i++) {
                        if (split[i].startsWith("pid") || split[i].startsWith("pıd")) {
                            pidIndex = i;
                        } else if (split[i].startsWith("cpu")) {
                            cpuIndex = i;
                        }
                    }
                    headerFound = true;
                } else if (headerFound) {
                    readLine = readLine.replaceAll("\\s+", " ");
                    if (readLine.startsWith(" ")) {
                        readLine = readLine.substring(1);
                    }
                    String[] split = readLine.split(" ");
                    AppItem appItem = new AppItem();
                    // Parse errors here are not caught per row, so they end the loop.
                    appItem.uid = Integer.valueOf(split[pidIndex]);
                    appItem.versionCode = Integer.valueOf(split[cpuIndex].replace("%", ""));
                    appItem.appName = split[split.length - 1];
                    if (appItem.appName.contains(":")) {
                        appItem.appName = appItem.appName.split(":")[0];
                    }
                    // skipSelfAndTop drops this app's own row and the row of the top command
                    // itself.
                    if (skipSelfAndTop) {
                        if (appItem.appName.equals(ApplicationEx.getInstance().getPackageName())) {
                            continue;
                        }
                        if (appItem.appName.equals("top")) {
                            continue;
                        }
                    }
                    cpuUsageList.add(appItem);
                }
            }
            // The reader is closed and the process destroyed only when the loop ends without an
            // exception.
            bufferedReader.close();
            process.destroy();
        } catch (Exception e) {
            Logger.error(e);
        }
        return cpuUsageList;
    }
}
