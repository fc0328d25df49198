/*
 * Singleton that registers itself on the default EventBus when created and gets each
 * TrafficSampleEvent on a background thread. Each sample is compared with the one before under the
 * instance lock, which also guards the shown list and the device totals that getShowList and
 * getTotalNetworkSpeedString read. startMonitor and stopMonitor switch SampleManager on and off.
 * Stopping also forgets the previous sample, so after a restart the first sample only sets a
 * baseline.
 */
package cleaner.brk.security5.manager;

import android.os.SystemClock;

import cleaner.brk.security5.model.events.HighTrafficAppEvent;
import cleaner.brk.security5.model.events.TrafficSampleEvent;
import cleaner.brk.security5.model.events.NetworkSpeedEvent;
import cleaner.brk.security5.model.pojo.AppTraffic;
import cleaner.brk.security5.model.pojo.AppSpeed;
import cleaner.brk.security5.model.pojo.TrafficSnapshot;
import cleaner.brk.security5.util.SpeedFormatter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Turns the byte counters that SampleManager posts (TrafficSampleEvent) into speeds: per app, as
 * AppSpeed(name = package, downloadSpeed and uploadSpeed in B/s), and for the device.
 * Each sample after the first posts a NetworkSpeedEvent of the apps with traffic, busiest first, and
 * a HighTrafficAppEvent of the busiest app when it uses more than ALERT_SPEED (at most once per
 * ALERT_GAP).
 */
public class NetworkSpeedManager {
    /**
     * 512000 B/s, compared with the busiest app's download plus upload speed.
     */
    private static final long ALERT_SPEED = 500 * 1024;
    /**
     * 600000 ms, ten minutes between alerts.
     */
    private static final long ALERT_GAP = 10 * 60 * 1000;

    private static NetworkSpeedManager sInstance;

    private final AtomicBoolean monitoring = new AtomicBoolean(false);
    // The previous sample: package -> {rx, tx}, device totals, and when it came (0 = none yet).
    private Map<String, long[]> lastBytes = new HashMap<String, long[]>();
    private long lastTotalRx, lastTotalTx, lastTime;
    private ArrayList<AppSpeed> showList = new ArrayList<AppSpeed>();
    private long totalDown, totalUp;
    /**
     * Starting at minus the gap makes now - lastAlertTime at least the gap, so the first alert is
     * never held back.
     */
    private long lastAlertTime = -ALERT_GAP;

    private NetworkSpeedManager() {
        EventBus.getDefault().register(this);
    }

    public static NetworkSpeedManager instance() {
        if (sInstance == null) {
            synchronized (NetworkSpeedManager.class) {
                if (sInstance == null) {
                    sInstance = new NetworkSpeedManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Repeated calls count once, so one stopMonitor always stops this client's sampling.
     */
    public void startMonitor() {
        if (monitoring.compareAndSet(false, true)) {
            SampleManager.instance().start();
        }
    }

    public void stopMonitor() {
        if (monitoring.compareAndSet(true, false)) {
            SampleManager.instance().stop();
            synchronized (this) {
                // 0 marks that no previous sample exists, so the next sample counts as the first.
                lastTime = 0;
                lastBytes.clear();
                showList = new ArrayList<AppSpeed>();
                totalDown = totalUp = 0;
            }
        }
    }

    public synchronized ArrayList<AppSpeed> getShowList() {
        return new ArrayList<AppSpeed>(showList);
    }

    /**
     * {download, upload} of the whole device.
     */
    public String[] getTotalNetworkSpeedString() {
        long down, up;
        synchronized (this) {
            down = totalDown;
            up = totalUp;
        }
        return new String[]{SpeedFormatter.speedToString(down), SpeedFormatter.speedToString(up)};
    }

    public void onEventBackgroundThread(TrafficSampleEvent event) {
        TrafficSnapshot stats = event.sample;
        long now = SystemClock.elapsedRealtime();
        ArrayList<AppSpeed> list = new ArrayList<AppSpeed>();
        synchronized (this) {
            long elapsed = now - lastTime;
            boolean first = lastTime == 0;
            Map<String, long[]> current = new HashMap<String, long[]>();
            for (AppTraffic app : stats.samples) {
                current.put(app.name, new long[]{app.rxBytes, app.txBytes});
                long[] prev = lastBytes.get(app.name);
                // A package new in this sample has no earlier counters; it is kept in current and
                // gets a speed from the next sample.
                if (first || prev == null) {
                    continue;
                }
                // A counter lower than before counts as no traffic; prev rx 1000000 and now
                // 1512000 gives 512000 bytes for the elapsed time.
                long down = SpeedFormatter.bytesPerSecondSpeed(Math.max(0, app.rxBytes - prev[0]), elapsed);
                long up = SpeedFormatter.bytesPerSecondSpeed(Math.max(0, app.txBytes - prev[1]), elapsed);
                if (down > 0 || up > 0) {
                    list.add(new AppSpeed(app.name, down, up));
                }
            }
            if (!first) {
                totalDown = SpeedFormatter.bytesPerSecondSpeed(Math.max(0, stats.totalRxBytes - lastTotalRx), elapsed);
                totalUp = SpeedFormatter.bytesPerSecondSpeed(Math.max(0, stats.totalTxBytes - lastTotalTx), elapsed);
            }
            // Packages missing from this sample are dropped from the baseline.
            lastBytes = current;
            lastTotalRx = stats.totalRxBytes;
            lastTotalTx = stats.totalTxBytes;
            lastTime = now;
            // The first sample leaves the list and totals as they were and posts nothing.
            if (first) {
                return;
            }
            Collections.sort(list, new Comparator<AppSpeed>() {
                @Override
                public int compare(AppSpeed a, AppSpeed b) {
                    // Busiest first by download plus upload; Long.compare avoids the overflow that
                    // a subtraction could cause.
                    return Long.compare(b.downloadSpeed + b.uploadSpeed, a.downloadSpeed + a.uploadSpeed);
                }
            });
            showList = list;
        }
        // Posted after the lock is released; the event gets its own copy of the list.
        EventBus.getDefault().post(new NetworkSpeedEvent(list));
        if (!list.isEmpty()) {
            AppSpeed busiest = list.get(0);
            // Example: 400 KB/s down and 150 KB/s up sum to 563200 B/s, above the limit, so an
            // alert is posted if ten minutes have passed since the last one.
            if (busiest.downloadSpeed + busiest.uploadSpeed > ALERT_SPEED && now - lastAlertTime >= ALERT_GAP) {
                lastAlertTime = now;
                EventBus.getDefault().post(new HighTrafficAppEvent(busiest));
            }
        }
    }
}
