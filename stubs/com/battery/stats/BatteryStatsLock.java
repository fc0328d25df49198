// Stand-in for the battery-stats SDK's lock class (com.battery.stats.BatteryStatsLock): its class
// object is the monitor the SDK and its callers synchronize on.
package com.battery.stats;

public final class BatteryStatsLock {
    private BatteryStatsLock() {
    }
}
