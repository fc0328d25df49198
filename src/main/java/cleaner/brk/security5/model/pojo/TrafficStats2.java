package cleaner.brk.security5.model.pojo;

import java.util.ArrayList;

/**
 * Traffic byte totals with per-app samples over a duration.
 */
public class TrafficStats2 {

    public long totalBytes = 0L;

    public long lastBytes = 0L;

    /**
     * Defaults to one second until setDuration is called.
     */
    public long durationMillis = 1000L;

    public ArrayList<AppTraffic> samples = new ArrayList<AppTraffic>();

    public TrafficStats2() {

    }

    /**
     * Both totals are set together; neither is checked against the other.
     */
    public void setTotalBytes(long totalBytes, long lastBytes) {
        this.totalBytes = totalBytes;
        this.lastBytes = lastBytes;
    }

    public void add(AppTraffic appTraffic) {
        this.samples.add(appTraffic);
    }

    public void setDuration(long millis) {
        this.durationMillis = millis;
    }
}
