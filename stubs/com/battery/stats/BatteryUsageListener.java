// Stand-in for the battery-stats SDK's drain alert callback (com.battery.stats.BatteryUsageListener).
package com.battery.stats;

import com.battery.data.DrainFastData;

public interface BatteryUsageListener {
    /** Called on the SDK's sampling thread when one app takes a large share of a fast drain. */
    void onBatteryDrainFast(DrainFastData data);
}
