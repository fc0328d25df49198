// Stand-in for the battery-stats SDK's usage snapshot (com.batterystats.model.RealTimeStatsData).
package com.batterystats.model;

import java.util.ArrayList;
import java.util.Collection;

public class RealTimeStatsData {
    /** Per-app entries, largest share first; callers may change this list. */
    public ArrayList<BatteryUsageItem> usageList = new ArrayList<BatteryUsageItem>();
    /** The same entries as a ranking, largest share first. */
    public Collection<BatteryUsageItem> appList = new ArrayList<BatteryUsageItem>();
    /** Total estimated power, mW. */
    public double totalPower;
    /** Total drain, percent of the battery per hour. */
    public double totalDrain;
    public long updateTime;
}
