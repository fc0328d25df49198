package cleaner.brk.security5.callback;

import cleaner.brk.security5.model.pojo.TrafficSnapshot;

/**
 * Receives refreshed TrafficSnapshot values through updateData.
 */
public interface DataUpdateCallback {
    void updateData(TrafficSnapshot trafficStats);
}
