package cleaner.brk.security5.model.events;

import cleaner.brk.security5.model.pojo.TrafficStats2;

/**
 * Holds a TrafficStats2 reference, stored by reference rather than copied.
 */
public class TrafficSampleEvent {
    public TrafficStats2 sample;

    public TrafficSampleEvent(TrafficStats2 sample) {
        this.sample = sample;
    }
}
