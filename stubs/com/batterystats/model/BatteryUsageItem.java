// Stand-in for the battery-stats SDK's per-app usage entry (com.batterystats.model.BatteryUsageItem).
package com.batterystats.model;

public class BatteryUsageItem {
    public String packageName;
    /** Estimated power, mW. */
    public double power;
    /** Estimated drain, percent of the battery per hour. */
    public double drain;
    /** Share of the battery use, a fraction 0..1. */
    public double percent;
}
