package cleaner.brk.security5.model.events;

import com.a.g.c_2;

/**
 * Carries one c_2 value, stored by reference.
 */
public class RealTimeStatsEvent {
    public c_2 data;

    public RealTimeStatsEvent(c_2 data) {
        this.data = data;
    }
}
