// Stand-in for the battery-stats SDK's real-time callback (com.battery.stats.BatteryStatsListener).
package com.battery.stats;

import com.batterystats.model.RealTimeStatsData;

public interface BatteryStatsListener {
    /** Called on the SDK's sampling thread. */
    void onRealTimeStatsDataUpdated(RealTimeStatsData data);
}
