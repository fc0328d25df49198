package cleaner.brk.security5.callback;

import cleaner.brk.security5.model.pojo.TrafficStats2;

/**
 * Receives refreshed TrafficStats2 values through updateData.
 */
public interface DataUpdateCallback {
    void updateData(TrafficStats2 trafficStats);
}
