package cleaner.brk.security5.model.events;

import cleaner.brk.security5.model.pojo.TrafficSnapshot;

/**
 * Holds a TrafficSnapshot reference, stored by reference rather than copied.
 */
public class TrafficSampleEvent {
    public TrafficSnapshot sample;

    public TrafficSampleEvent(TrafficSnapshot sample) {
        this.sample = sample;
    }
}
