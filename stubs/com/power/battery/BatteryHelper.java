// Stand-in for the battery SDK's helper (com.power.battery.BatteryHelper): estimates the battery
// time a save level gains from the current battery level and current.
package com.power.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryHelper {
    /** Share of the remaining time saved per level 0..6. */
    private static final double[] SAVING_SHARE = {0, 0.02, 0.04, 0.06, 0.08, 0.10, 0.12};
    /** Minutes one percent lasts when no current is reported (about 10 h for a full battery). */
    private static final double TYPICAL_MINUTES_PER_PERCENT = 6;

    /** Minutes gained, times 10, for a save level 0..6. */
    public static int availBatteryTime(Context context, int level) {
        level = Math.max(0, Math.min(SAVING_SHARE.length - 1, level));
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        double percent = -1;
        Intent sticky = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            int raw = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (raw >= 0 && scale > 0) {
                percent = raw * 100.0 / scale;
            }
        }
        if (percent < 0 && bm != null) {
            percent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        if (percent <= 0) {
            return 0;
        }
        double minutesPerPercent = TYPICAL_MINUTES_PER_PERCENT;
        if (bm != null) {
            int charge = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            int current = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            if (charge > 0 && charge != Integer.MIN_VALUE && current != 0 && current != Integer.MIN_VALUE) {
                // mAh in one percent over mA drawn, in minutes
                minutesPerPercent = charge / 1000.0 / percent / (Math.abs(current) / 1000.0) * 60;
            }
        }
        return (int) Math.round(percent * minutesPerPercent * SAVING_SHARE[level] * 10);
    }
}
