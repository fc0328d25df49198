// Stand-in for the battery-stats SDK's manager (com.battery.stats.BatteryStatsManager): splits the
// battery use Android reports (battery level, charge counter, current, voltage) among apps by their
// foreground time from UsageStatsManager.
package com.battery.stats;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.battery.data.DrainFastData;
import com.batterystats.model.BatteryUsageItem;
import com.batterystats.model.RealTimeStatsData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Estimates each app's battery use by splitting a total current among packages in proportion to
 * their UsageStatsManager foreground time, so without usage access the lists are empty.
 * getStatsData uses the average current since a baseline kept in shared preferences, which is
 * reset once the level rises above the stored one; getRealTimeStatsData prefers the current read
 * while unplugged. The sampler runs on its own HandlerThread and reposts itself every 5 s only
 * while started and not in power save. After each sample checkDrainFast may raise an alert, at
 * most once per 30 minutes and never within 30 minutes of markClickNotifyTime.
 */
public class BatteryStatsManager {
    private static final long SAMPLE_INTERVAL_MILLIS = 5000L;
    private static final long REALTIME_WINDOW_MILLIS = 60 * 60 * 1000L;
    private static final long NOTIFY_GAP_MILLIS = 30 * 60 * 1000L;
    /** An app with at least this share of a drain of at least FAST_DRAIN_RATE %/h is reported. */
    private static final double DRAIN_FAST_SHARE = 0.3;
    private static final double FAST_DRAIN_RATE = 5;
    /** Used when the device reports no charge counter to derive the capacity from. */
    private static final double DEFAULT_CAPACITY_MAH = 3000;

    private static BatteryStatsManager instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final CopyOnWriteArrayList<BatteryStatsListener> listeners = new CopyOnWriteArrayList<BatteryStatsListener>();
    private volatile BatteryUsageListener usageListener;
    private final Handler worker;
    private boolean realTimeRunning;
    private boolean powerSave;

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            synchronized (BatteryStatsManager.this) {
                if (!realTimeRunning || powerSave) {
                    return;
                }
            }
            RealTimeStatsData data = getRealTimeStatsData();
            for (BatteryStatsListener listener : listeners) {
                listener.onRealTimeStatsDataUpdated(data);
            }
            checkDrainFast(data);
            synchronized (BatteryStatsManager.this) {
                if (realTimeRunning && !powerSave) {
                    worker.postDelayed(this, SAMPLE_INTERVAL_MILLIS);
                }
            }
        }
    };

    private BatteryStatsManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = this.context.getSharedPreferences("battery_stats_sdk", Context.MODE_PRIVATE);
        HandlerThread thread = new HandlerThread("battery-stats");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    public static BatteryStatsManager getInstance(Context context) {
        synchronized (BatteryStatsLock.class) {
            if (instance == null) {
                instance = new BatteryStatsManager(context);
            }
            return instance;
        }
    }

    public void addRealTimeStatsListener(BatteryStatsListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeRealTimeStatsListener(BatteryStatsListener listener) {
        listeners.remove(listener);
    }

    public void setBatteryUsageListener(BatteryUsageListener listener) {
        usageListener = listener;
    }

    /** Recomputes the snapshot every 5 s on a background thread and hands it to the listeners. */
    public synchronized void startRealTimeStats() {
        if (!realTimeRunning) {
            realTimeRunning = true;
            worker.removeCallbacks(sampler);
            worker.post(sampler);
        }
    }

    public synchronized void stopRealTimeStats() {
        realTimeRunning = false;
        worker.removeCallbacks(sampler);
    }

    /** Sets the starting point of the statistics unless one is running since the last charge. */
    public void startStats() {
        Battery battery = readBattery();
        if (battery.level >= 0 && (prefs.getLong("start_time", 0) == 0
                || battery.level > prefs.getFloat("start_level", 100))) {
            resetBaseline(battery);
        }
    }

    /** Pauses the sampling. */
    public synchronized void enterPowerSaveStatus() {
        powerSave = true;
        worker.removeCallbacks(sampler);
    }

    public synchronized void exitPowerSaveStatus() {
        powerSave = false;
        if (realTimeRunning) {
            worker.removeCallbacks(sampler);
            worker.post(sampler);
        }
    }

    /** The drain alert was opened; no new alert for a while. */
    public void markClickNotifyTime() {
        prefs.edit().putLong("click_notify_time", System.currentTimeMillis()).apply();
    }

    /** Per-app use since the statistics started (since midnight if they never did), largest first. */
    public RealTimeStatsData getStatsData() {
        Battery battery = readBattery();
        long start = prefs.getLong("start_time", 0);
        if (start > 0 && battery.level > prefs.getFloat("start_level", 100)) {
            // charged since: the statistics start again
            resetBaseline(battery);
            start = prefs.getLong("start_time", 0);
        }
        if (start == 0) {
            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            start = day.getTimeInMillis();
        }
        return compute(start, averageCurrentMa(battery), battery.capacityMah, battery.voltageMv);
    }

    /** Current estimate: the present current (or the average since start) split over the last hour's apps. */
    public RealTimeStatsData getRealTimeStatsData() {
        Battery battery = readBattery();
        double current = battery.currentMa > 0 ? battery.currentMa : averageCurrentMa(battery);
        return compute(System.currentTimeMillis() - REALTIME_WINDOW_MILLIS, current, battery.capacityMah, battery.voltageMv);
    }

    private RealTimeStatsData compute(long begin, double totalMa, double capacityMah, int voltageMv) {
        long now = System.currentTimeMillis();
        Map<String, Long> foreground = foregroundTimes(begin, now);
        long sum = 0;
        for (long time : foreground.values()) {
            sum += time;
        }
        RealTimeStatsData data = new RealTimeStatsData();
        data.updateTime = now;
        data.totalPower = totalMa * voltageMv / 1000;
        data.totalDrain = totalMa / capacityMah * 100;
        for (Map.Entry<String, Long> entry : foreground.entrySet()) {
            BatteryUsageItem item = new BatteryUsageItem();
            item.packageName = entry.getKey();
            item.percent = entry.getValue() / (double) sum;
            item.power = item.percent * data.totalPower;
            item.drain = item.percent * data.totalDrain;
            data.usageList.add(item);
        }
        Collections.sort(data.usageList, new Comparator<BatteryUsageItem>() {
            @Override
            public int compare(BatteryUsageItem a, BatteryUsageItem b) {
                return Double.compare(b.percent, a.percent);
            }
        });
        data.appList = new ArrayList<BatteryUsageItem>(data.usageList);
        return data;
    }

    private Map<String, Long> foregroundTimes(long begin, long end) {
        Map<String, Long> times = new HashMap<String, Long>();
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> stats = null;
        try {
            stats = usm == null ? null : usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, end);
        } catch (SecurityException e) {
            // usage access not granted: no per-app figures
        }
        if (stats != null) {
            for (UsageStats s : stats) {
                long time = s.getTotalTimeInForeground();
                if (time > 0) {
                    Long old = times.get(s.getPackageName());
                    times.put(s.getPackageName(), old == null ? time : old + time);
                }
            }
        }
        return times;
    }

    private void checkDrainFast(RealTimeStatsData data) {
        BatteryUsageListener listener = usageListener;
        if (listener == null || data.usageList.isEmpty() || data.totalDrain < FAST_DRAIN_RATE) {
            return;
        }
        BatteryUsageItem top = data.usageList.get(0);
        long now = System.currentTimeMillis();
        if (top.percent < DRAIN_FAST_SHARE || top.packageName.equals(context.getPackageName())
                || now - prefs.getLong("notify_time", 0) < NOTIFY_GAP_MILLIS
                || now - prefs.getLong("click_notify_time", 0) < NOTIFY_GAP_MILLIS) {
            return;
        }
        prefs.edit().putLong("notify_time", now).apply();
        listener.onBatteryDrainFast(new DrainFastData(top.packageName));
    }

    private void resetBaseline(Battery battery) {
        prefs.edit().putLong("start_time", System.currentTimeMillis())
                .putFloat("start_level", battery.level)
                .putLong("start_charge", battery.chargeUah)
                .apply();
    }

    /** Average current in mA since the statistics started, from the charge counter or the level drop. */
    private double averageCurrentMa(Battery battery) {
        long start = prefs.getLong("start_time", 0);
        double hours = (System.currentTimeMillis() - start) / 3600000.0;
        if (start == 0 || battery.level < 0 || hours <= 0) {
            return 0;
        }
        long startCharge = prefs.getLong("start_charge", -1);
        double usedMah = startCharge > 0 && battery.chargeUah > 0
                ? (startCharge - battery.chargeUah) / 1000.0
                : (prefs.getFloat("start_level", battery.level) - battery.level) / 100.0 * battery.capacityMah;
        return usedMah > 0 ? usedMah / hours : 0;
    }

    private static class Battery {
        float level = -1;
        long chargeUah = -1;
        double currentMa = -1;
        double capacityMah = DEFAULT_CAPACITY_MAH;
        int voltageMv;
    }

    private Battery readBattery() {
        Battery battery = new Battery();
        boolean charging = false;
        Intent sticky = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            int level = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                battery.level = level * 100f / scale;
            }
            charging = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            battery.voltageMv = sticky.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        }
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            int capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (battery.level < 0 && capacity > 0 && capacity != Integer.MIN_VALUE) {
                battery.level = capacity;
            }
            int charge = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            if (charge > 0 && charge != Integer.MIN_VALUE) {
                battery.chargeUah = charge;
            }
            int current = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            if (!charging && current != 0 && current != Integer.MIN_VALUE) {
                battery.currentMa = Math.abs(current) / 1000.0;
            }
        }
        if (battery.chargeUah > 0 && battery.level > 0) {
            battery.capacityMah = battery.chargeUah / 1000.0 / (battery.level / 100.0);
        }
        return battery;
    }
}
