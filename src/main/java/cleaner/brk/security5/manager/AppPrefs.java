/*
 * Wraps one private SharedPreferences file with typed getters and setters, each setter committing
 * its write at once. The file is opened in the static block, so the first use of the class calls
 * ApplicationEx.getInstance(). On top of the file sit two short-lived values, a kept cooler
 * temperature and a kept boost amount. Each is held in an AtomicInteger that mirrors a stored int,
 * and each returns to 0 thirty minutes after it is set unless its matching time key shows a newer
 * action. The class also exposes static concurrent maps and a flag for other code to share.
 */
package cleaner.brk.security5.manager;

import android.content.Context;
import android.content.SharedPreferences;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.pojo.ItemState;
import cleaner.brk.security5.thread.TaskScheduler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AppPrefs {

    /**
     * In-memory copy of last_cooler_temp. A value of 0 means either that no temperature is kept or
     * that none has been loaded yet, and getKeepTemperature treats it as a cue to read the stored
     * value again.
     */
    private static AtomicInteger keepTemperatureCounter = new AtomicInteger(0);
    private static AtomicInteger keepBoostCounter = new AtomicInteger(0);

    public static ConcurrentHashMap<String, ItemState> appInfoCache = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, ItemState> boostedAppCache = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, ItemState> cooledAppCache = new ConcurrentHashMap<>();
    public static boolean fontFlag = false;

    private static SharedPreferences preferences;

    static {
        // MODE_PRIVATE makes the file readable only by this app's own uid.
        preferences = ApplicationEx.getInstance().getSharedPreferences(
                "com.mobilesecurity.antivirus_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * commit() writes synchronously on the calling thread and returns a success flag, which these
     * setters do not pass on.
     */
    public static void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public static void setInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public static void setLong(String key, Long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public static void setString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * The scheduled check reads last_cooler_time, which this method does not write. The reset
     * therefore applies only if that key is at least 30 minutes old when the task runs. For
     * example, if a later cooling wrote the key 10 minutes after this call, the check sees 20
     * minutes and keeps the value.
     */
    public static void setKeepTemperature(int rawTemp) {
        AppPrefs.setInt("last_cooler_temp", rawTemp);
        keepTemperatureCounter.set(rawTemp);
        // 1800000 ms is 30 minutes. After that the kept temperature and its stored copy both
        // return to 0, unless a later cooling (last_cooler_time) has set them again.
        TaskScheduler.schedule(1800000L, new Runnable() {

            @Override
            public void run() {
                if (System.currentTimeMillis() - AppPrefs.getLong("last_cooler_time", 0) >= 1800000L) {
                    keepTemperatureCounter.set(0);
                    AppPrefs.setInt("last_cooler_temp", 0);
                }
            }
        });
    }

    /**
     * A zero counter, for example after a process restart clears the static field, is refilled
     * from storage. If last_cooler_time is more than 30 minutes old, the stored value is zeroed
     * first, so a stale temperature does not come back. At exactly 30 minutes the value is kept
     * here, while the scheduled task (>=) would clear it.
     */
    public static int getKeepTemperature() {
        if (keepTemperatureCounter.get() == 0) {
            if (System.currentTimeMillis() - AppPrefs.getLong("last_cooler_time", 0) > 1800000L) {
                AppPrefs.setInt("last_cooler_temp", 0);
            }
            keepTemperatureCounter.set(AppPrefs.getInt("last_cooler_temp", 0));
        }
        return keepTemperatureCounter.get();
    }

    /**
     * Works the same way as setKeepTemperature, but for the boost amount stored under
     * last_boost_memory, with last_boost_time deciding whether the scheduled reset applies.
     */
    public static void setKeepBoostPromotion(int value) {
        AppPrefs.setInt("last_boost_memory", value);
        keepBoostCounter.set(value);
        TaskScheduler.schedule(1800000L, new Runnable() {

            @Override
            public void run() {
                if (System.currentTimeMillis() - AppPrefs.getLong("last_boost_time", 0) >= 1800000L) {
                    keepBoostCounter.set(0);
                    AppPrefs.setInt("last_boost_memory", 0);
                }
            }
        });
    }

    public static int getKeepBoostPromotion() {
        // As with the temperature, the stored value is zeroed first if "last_boost_time" is more
        // than 30 minutes old.
        if (keepBoostCounter.get() == 0) {
            if (System.currentTimeMillis() - AppPrefs.getLong("last_boost_time", 0) > 1800000L) {
                AppPrefs.setInt("last_boost_memory", 0);
            }
            // Reads back even a value that was just zeroed, so once the window has passed the
            // result is 0 and the counter stays 0 for the next call.
            keepBoostCounter.set(AppPrefs.getInt("last_boost_memory", 0));
        }
        return keepBoostCounter.get();
    }
}
