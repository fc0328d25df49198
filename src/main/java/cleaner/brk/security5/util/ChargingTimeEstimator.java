/*
 * Estimates battery figures for display: capacity in mAh, the time to charge one percent, and
 * temperature in °C. getChargingTimeForOnePercent prefers the system's own remaining-time estimate
 * and otherwise divides one percent of getBatteryCapacity by a charging current.
 * getDeviceTemperature and the plug-type fallback both read the last sticky battery broadcast
 * through stickyBatteryIntent.
 */
package cleaner.brk.security5.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import cleaner.brk.security5.app.ApplicationEx;

public class ChargingTimeEstimator {
    private static final double DEFAULT_CAPACITY_MAH = 3000;

    /** Design capacity in mAh: PowerProfile, else charge counter / level, else a typical value. */
    public static double getBatteryCapacity(Context context) {
        Context ctx = appContext(context);
        try {
            // PowerProfile is a hidden platform class reached by reflection; any Throwable there,
            // or a result of zero or less, drops through to the charge-counter estimate.
            Class<?> profileClass = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = profileClass.getConstructor(Context.class).newInstance(ctx);
            double capacity = (Double) profileClass.getMethod("getBatteryCapacity").invoke(profile);
            if (capacity > 0) {
                return capacity;
            }
        } catch (Throwable ignored) {
        }
        BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            long chargeUah = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (chargeUah > 0 && level > 0 && level <= 100) {
                // The charge counter holds µAh at the current level, so it is scaled up to 100%:
                // 1,500,000 µAh at level 50 gives 1500 * 100 / 50 = 3000 mAh.
                return chargeUah / 1000.0 * 100 / level;
            }
        }
        return DEFAULT_CAPACITY_MAH;
    }

    /**
     * Milliseconds to charge one percent: from the system's remaining-charge estimate, else from
     * the charging current, else from a typical current for the plug type.
     */
    public static long getChargingTimeForOnePercent(boolean charging) {
        Context ctx = ApplicationEx.getInstance();
        BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null && charging) {
            int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // computeChargeTimeRemaining exists from API 28; level is kept between 1 and 99, so
            // 100 - level is never zero.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && level > 0 && level < 100) {
                long remaining = bm.computeChargeTimeRemaining();
                if (remaining > 0) {
                    // The remaining time is spread over the missing percents: 3,600,000 ms at
                    // level 40 gives 60,000 ms per percent.
                    return remaining / (100 - level);
                }
            }
        }
        double currentMa = 0;
        if (bm != null && charging) {
            int currentUa = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            // Integer.MIN_VALUE is what BatteryManager returns for an unsupported property; abs
            // makes the reading positive whatever sign the device reports.
            if (currentUa != Integer.MIN_VALUE) {
                currentMa = Math.abs(currentUa) / 1000.0;
            }
        }
        // Below 1 mA, which also covers not charging or no reading, a fixed current per plug type
        // is used, so the division below never uses zero or a tiny current.
        if (currentMa < 1) {
            Intent battery = stickyBatteryIntent(ctx);
            int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // With 3000 mAh on AC: 3000 / 100 / 1500 = 0.02 h, which is 72,000 ms per percent.
            currentMa = plugged == BatteryManager.BATTERY_PLUGGED_AC ? 1500
                    : plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS ? 1000 : 500;
        }
        // 1 % of the capacity (mAh) at currentMa (mA) takes capacity / 100 / currentMa hours.
        return (long) (getBatteryCapacity(ctx) / 100 / currentMa * 3600 * 1000);
    }

    /** Battery temperature in °C from the sticky ACTION_BATTERY_CHANGED broadcast; 0 if unknown. */
    public static int getDeviceTemperature(Context context) {
        Intent battery = stickyBatteryIntent(appContext(context));
        // EXTRA_TEMPERATURE is in tenths of a degree, so 315 becomes 31; integer division drops
        // the fraction.
        return battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
    }

    private static Context appContext(Context context) {
        return context == null ? ApplicationEx.getInstance() : context.getApplicationContext();
    }

    private static Intent stickyBatteryIntent(Context ctx) {
        // With a null receiver nothing is registered; the call only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, which may be null.
        return ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
