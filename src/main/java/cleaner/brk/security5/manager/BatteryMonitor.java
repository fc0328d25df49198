/*
 * Keeps the latest battery percentage and derives the charge still available from it. The full
 * capacity is read once when the singleton is built, and each BatteryInfo event on a bus
 * background thread updates both values.
 */
package cleaner.brk.security5.manager;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.events.BatteryInfo;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.util.ChargingTimeEstimator;

import de.greenrobot.event.EventBus;

public class BatteryMonitor {
    private static BatteryMonitor instance;
    private int batteryPercent;
    /**
     * Static and set in the constructor, so it holds its value only after the first getInstance
     * call.
     */
    private static double batteryCapacity;
    private double availableCapacity;

    /**
     * Capacity is read before bus registration, so events never see an unset capacity.
     */
    private BatteryMonitor() {
        Logger.logDebug("battery", "before init -----");
        batteryCapacity = ChargingTimeEstimator.getBatteryCapacity(ApplicationEx.getInstance().getApplicationContext());
        EventBus.getDefault().register(this);
        Logger.logDebug("battery", "init -----");
    }

    /**
     * Creates the instance on first call, inside a lock on a class object.
     */
    public static BatteryMonitor getInstance() {

        synchronized (com.a.b.c_2.class) {
            if (instance == null) {
                instance = new BatteryMonitor();
            }
        }

        return instance;
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        // Unregisters only if still registered on the bus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs off the main thread for each battery update.
     */
    public void onEventBackgroundThread(BatteryInfo event) {

        batteryPercent = event.batteryPercent();
        // Available capacity is the percentage of full capacity; 40 percent of 3000 gives 1200.
        availableCapacity = (batteryPercent * batteryCapacity) / 100.f;
        Logger.logDebug("battery", "avail: " + batteryPercent);
    }

    /**
     * Creates the monitor if needed and returns the last percentage received, which is 0 until the
     * first event arrives.
     */
    public static int availBatteryPercent() {
        return getInstance().batteryPercent;
    }

}
