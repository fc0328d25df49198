package cleaner.brk.security5.model.events;

import com.batterystats.model.RealTimeStatsData;

/**
 * Carries one RealTimeStatsData value, stored by reference.
 */
public class RealTimeStatsEvent {
    public RealTimeStatsData data;

    public RealTimeStatsEvent(RealTimeStatsData data) {
        this.data = data;
    }
}
