/*
 * Shares one real-time battery stats session from the stats library among any number of holders.
 * The session starts when the first holder registers and stops when the last one leaves. Updates
 * are forwarded as RealTimeStatsEvent on the default EventBus, and fast-drain reports become a
 * notification.
 */
package cleaner.brk.security5.manager;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.events.RealTimeStatsEvent;
import cleaner.brk.security5.stats.Logger;

import com.batterystats.model.BatteryUsageItem;
import com.battery.data.DrainFastData;
import com.batterystats.model.RealTimeStatsData;
import com.battery.stats.BatteryStatsListener;
import com.battery.stats.BatteryStatsLock;
import com.battery.stats.BatteryStatsManager;
import com.battery.stats.BatteryUsageListener;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ConcurrentHashMap;

public class RealTimeStats {
    private static RealTimeStats instance = null;
    /**
     * Keys are holder hash codes and every value is 1, so the map works as a set. Two holders with
     * equal hash codes count as one, and repeated starts by one holder are counted once.
     */
    private ConcurrentHashMap<Integer, Integer> holderCounts = new ConcurrentHashMap<Integer, Integer>();
    private BatteryStatsListener realTimeStatsListener = new BatteryStatsListener(){

        @Override
        public void onRealTimeStatsDataUpdated(RealTimeStatsData data) {
            // Logs each app's package and power, then posts the whole data object once.
            for (BatteryUsageItem item:data.usageList) {
                Logger.logDebug("instant", item.packageName+", "+item.power+", "+item.power);
            }
            EventBus.getDefault().post(new RealTimeStatsEvent(data));
        }
    };

    private BatteryUsageListener batteryUsageListener = new BatteryUsageListener() {
        @Override
        public void onBatteryDrainFast(DrainFastData data) {
            Logger.logDebug("instant", "Drain Fast: " + data.detail);
            NotificationSender.getInstance().sendBatteryDrainFastNotification(data.detail);
        }
    };

    private RealTimeStats() {

    }

    public static RealTimeStats getInstance() {
        // Locks on the stats library's lock class, so creating the instance is serialized with any
        // other code that locks on that class.
        synchronized (BatteryStatsLock.class) {
            if (instance == null) {
                instance = new RealTimeStats();
            }
        }
        return instance;
    }

    public void startRealTimeStats(Object holder) {
        int key = holder.hashCode();
        if (!holderCounts.containsKey(key)) {
            holderCounts.put(key, 1);
        }

        Logger.logDebug("BatteryInstantManager", "startRealTimeStats: "+holderCounts.size());

        // Holder A makes the size 1 and starts the session; holder B then makes it 2 and leaves it
        // running. Because the test is "at most 1", a second call by the only holder also reaches
        // the start calls.
        if (holderCounts.size() <= 1) {

            BatteryStatsManager manager = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
            manager.addRealTimeStatsListener(realTimeStatsListener);
            manager.setBatteryUsageListener(batteryUsageListener);
            manager.startRealTimeStats();

            Logger.logDebug("BatteryInstantManager", "startRealTimeStats internal start");
        }
    }

    public void stopRealTimeStats(Object holder) {
        int key = holder.hashCode();
        // Stopping a holder that never started leaves the map unchanged, but still reaches the
        // stop below if the map is empty.
        if (holderCounts.containsKey(key)) {
            holderCounts.remove(key);
        }
        Logger.logDebug("BatteryInstantManager", "stopRealTimeStats: "+holderCounts.size());
        // With A and B registered, stopping A leaves the size at 1 and keeps the session; stopping
        // B empties the map and stops it.
        if (holderCounts.size() <= 0) {

            BatteryStatsManager manager = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
            manager.stopRealTimeStats();
            manager.removeRealTimeStatsListener(realTimeStatsListener);

            Logger.logDebug("BatteryInstantManager", "stopRealTimeStats internal stop");
        }
    }
}
