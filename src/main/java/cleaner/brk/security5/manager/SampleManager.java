package cleaner.brk.security5.manager;

import cleaner.brk.security5.callback.DataUpdateCallback;
import cleaner.brk.security5.model.events.ScreenOnEvent;
import cleaner.brk.security5.model.events.ScreenOffEvent;
import cleaner.brk.security5.model.events.TrafficSampleEvent;
import cleaner.brk.security5.model.pojo.TrafficSnapshot;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.util.NetworkSampler;
import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton that turns NetworkSampler updates into TrafficSampleEvents on the
 * default EventBus.
 */
public class SampleManager {
    private static SampleManager sInstance;
    private long savedPeriod = 3000;
    private AtomicInteger startCount;
    private SampleListener listener;
    private NetworkSampler sampler;

    private SampleManager() {
        listener = new SampleListener();
        sampler = new NetworkSampler("single-sampler");
        startCount = new AtomicInteger(0);
        startCount.set(0);
        // Registering here lets the bus deliver ScreenOffEvent and ScreenOnEvent to the
        // onEventAsync methods.
        EventBus.getDefault().register(this);
    }

    public static SampleManager instance() {
        if (sInstance == null) {
            synchronized (SampleManager.class) {
                if (sInstance == null) {
                    sInstance = new SampleManager();
                }
            }
        }

        return sInstance;
    }

    private void log(String msg) {
        Logger.logDebug("sample-manager", msg);
    }

    private void postSample(TrafficSnapshot traffic) {
        EventBus.getDefault().post(new TrafficSampleEvent(traffic));
    }

    private void startSampler() {
        sampler.start();
        sampler.addListener(listener);
    }

    private void stopSampler() {
        sampler.stop();
        sampler.removeListener(listener);
    }

    // The sampler is shared: it only starts on the first start() and stops on the matching last stop().
    public void start() {
        if (startCount.get() == 0) {
            startSampler();
            log("start sampler!");
        } else {
            log("already started!");
        }

        startCount.getAndIncrement();
    }

    public void stop() {
        int left = startCount.decrementAndGet();
        if (left == 0) {
            stopSampler();
            log("stop sampler");
        } else {
            log("already stopped!");
        }
    }

    private void slowSampling() {
        if (sampler.getSamplePeriod() != 30 * 60 * 1000) {
            savedPeriod = sampler.getSamplePeriod();
        }
        // Keeps the current period, unless already slowed, so recoverSampling can restore it, then
        // samples once every 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes.
        sampler.setSamplePeriod(30 * 60 * 1000);
        log("slow frequency!");
    }

    private void recoverSampling() {
        // Zero marks "nothing to restore": a second ScreenOnEvent leaves the period alone.
        // savedPeriod starts at 3000, so the first ScreenOnEvent sets the period to 3000 ms even
        // without an earlier screen off.
        if (savedPeriod > 0) {
            sampler.setSamplePeriod(savedPeriod);
            savedPeriod = 0;
        }
        log("recover frequency!");
    }

    public void onEventAsync(ScreenOffEvent event) {
        slowSampling();
    }

    public void onEventAsync(ScreenOnEvent event) {
        recoverSampling();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        EventBus.getDefault().unregister(this);
    }

    class SampleListener implements DataUpdateCallback {
        @Override
        public void updateData(TrafficSnapshot traffic) {
            // Each sampler update is posted to the bus wrapped in a TrafficSampleEvent.
            postSample(traffic);
        }
    }
}
