package cleaner.brk.security5.model.pojo;

import android.graphics.drawable.Drawable;

/**
 * One row of the CPU usage list: a running process and what it uses.
 */
public class ProcessItem {
    public int pid;
    /**
     * Percent of the CPU.
     */
    public int cpuUsage;
    /**
     * Bytes.
     */
    public long memorySize;
    public String packageName;
    public String appName;
    /**
     * May be null.
     */
    public Drawable icon;
}
