/*
 * Reports device RAM in bytes. Available memory always comes from ActivityManager. Total memory
 * comes from ActivityManager.MemoryInfo.totalMem on Jelly Bean and later. On older releases it is
 * parsed from the first line of /proc/meminfo and scaled by that line's unit.
 */
package cleaner.brk.security5.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.test.suitebuilder.annotation.Suppress;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.stats.Logger;

import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Suppress
public class MemoryUtil
{
    /**
     * Only the first line is read. Every exception is swallowed and the return sits in finally, so
     * the result is null when the file cannot be opened or read.
     */
    private static String readMemInfoLine()
    {
        RandomAccessFile reader = null;
        String load = null;
        try
        {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (Exception e)
            {
            }
            return load;
        }
    }

    private static long readLegacyTotalMemory()
    {
        String out = readMemInfoLine();
        // Group 1 is the first run of digits and group 2 is the last two characters, ending in B.
        // For example, "MemTotal: 2048000 kB" gives 2048000 and "kB", which the kb branch turns
        // into 2048000 * 1024 = 2097152000 bytes.
        Pattern pattern = Pattern.compile("(\\d+).*(.B$)");
        Matcher matcher = pattern.matcher(out);
        matcher.find();
        String value = matcher.group(1);
        String unit = matcher.group(2);
        Logger.d("memory", value + ", " + unit);
        long mem = Long.parseLong(value);

        // Units are matched case-insensitively. Any unit other than gb, mb or kb leaves the number
        // unscaled.
        if (unit.equalsIgnoreCase("gb"))
        {
            mem *= 1024 * 1024 * 1024;
        }
        else if (unit.equalsIgnoreCase("mb"))
        {
            mem *= 1024 * 1024;
        }
        else if (unit.equalsIgnoreCase("kb"))
        {
            mem *= 1024;
        }
        return mem;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static long getTotalMemory()
    {
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.totalMem;
    }

    public static long available()
    {
        ActivityManager am = (ActivityManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    public static long total()
    {
        // MemoryInfo.totalMem exists only from Jelly Bean, so earlier releases fall back to
        // /proc/meminfo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return readLegacyTotalMemory();
        else
            return getTotalMemory();
    }
}
