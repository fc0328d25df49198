/*
 * Accumulates total received and sent bytes plus per-app samples. Callers set the totals and the
 * duration, and append samples one at a time.
 */
package cleaner.brk.security5.model.pojo;

import java.util.ArrayList;

/**
 * Traffic byte totals with per-app samples over a duration.
 */
public class TrafficSnapshot {

    public long totalRxBytes = 0L;

    public long totalTxBytes = 0L;

    /**
     * Stays at one second when setDuration is never called.
     */
    public long durationMillis = 1000L;

    public ArrayList<AppTraffic> samples = new ArrayList<AppTraffic>();

    public TrafficSnapshot() {

    }

    public void setTotalBytes(long totalRxBytes, long totalTxBytes) {
        this.totalRxBytes = totalRxBytes;
        this.totalTxBytes = totalTxBytes;
    }

    public void add(AppTraffic appTraffic) {
        this.samples.add(appTraffic);
    }

    public void setDuration(long millis) {
        this.durationMillis = millis;
    }
}
