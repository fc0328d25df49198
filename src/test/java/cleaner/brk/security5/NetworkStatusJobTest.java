package cleaner.brk.security5;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.activity.AppDetailActivity;
import cleaner.brk.security5.activity.NetworkStatusActivity;
import cleaner.brk.security5.manager.NetworkSpeedManager;
import cleaner.brk.security5.model.events.ScreenOnEvent;
import cleaner.brk.security5.model.events.ScreenOffEvent;
import cleaner.brk.security5.model.events.NetworkState;
import cleaner.brk.security5.model.events.TrafficSampleEvent;
import cleaner.brk.security5.model.pojo.AppTraffic;
import cleaner.brk.security5.model.pojo.TrafficSnapshot;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The network monitor, fed with the byte counters the sampler posts (SampleManager's TrafficSampleEvent). */
public class NetworkStatusJobTest extends AppTest {

    /** Counts the samples after NetworkSpeedManager (EventBus runs the background handlers one by one, in order). */
    public static class Samples {
        final AtomicInteger count = new AtomicInteger();
        volatile long period;

        public void onEventBackgroundThread(TrafficSampleEvent event) {
            period = event.sample.durationMillis;
            count.incrementAndGet();
        }
    }

    /** Posts a sample and waits, with the clock standing still, until NetworkSpeedManager has taken it. */
    private static void sample(Samples samples, long rx, long tx) throws InterruptedException {
        TrafficSnapshot stats = new TrafficSnapshot();
        stats.setTotalBytes(rx, tx);
        stats.add(new AppTraffic("com.example.net", rx, tx));
        int before = samples.count.get();
        EventBus.getDefault().post(new TrafficSampleEvent(stats));
        for (long end = System.currentTimeMillis() + 60000; samples.count.get() == before && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    @Test
    public void showsTheNetworkNameAndEachAppsSpeedAndOpensTheAppsDetail() throws Exception {
        install("com.example.net", "Net App", 0, null);
        // as the boost card opens it, with the name it shows
        ActivityController<NetworkStatusActivity> controller = Robolectric.buildActivity(NetworkStatusActivity.class,
                new Intent(app(), NetworkStatusActivity.class).putExtra("network_currnet_status", (CharSequence) "HomeWifi")
                        .putExtra("back_to_main", true)).setup();
        NetworkStatusActivity page = controller.get();
        assertEquals("HomeWifi", text(page, R.id.tv_network_name));
        // the page loads its list on a worker and shows its figures; the samples' figures must come after them
        settleUntil(() -> text(page, R.id.tv_network_down_unit).length() > 0);

        NetworkSpeedManager.instance(); // what the page reads; it takes the samples
        Samples samples = new Samples();
        EventBus.getDefault().register(samples);
        sample(samples, 10000, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        sample(samples, 11000, 5400); // 1000 B down and 400 B up in 2 s
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(samples);
        assertEquals("500", text(page, R.id.tv_network_down));
        assertEquals("B/s", text(page, R.id.tv_network_down_unit));
        assertEquals("200", text(page, R.id.tv_network_up));
        ListView list = page.findViewById(R.id.block_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Net App", ((TextView) row.findViewById(R.id.id_netspeed_title)).getText().toString());
        assertEquals("500 B/s", ((TextView) row.findViewById(R.id.id_netspeed_down_speed)).getText().toString());

        row.findViewById(R.id.id_netspeed_item).performClick();
        Intent detail = nextStarted();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("detail_type", 0));
        assertEquals("com.example.net", detail.getStringExtra("package_name"));
        controller.destroy();
    }

    /** The screen goes off twice before it comes on again: sampling comes back to its pace. */
    @Test
    public void samplingComesBackToPaceAfterTwoScreenOffs() throws Exception {
        Samples samples = new Samples();
        EventBus.getDefault().register(samples);
        NetworkSpeedManager.instance().startMonitor();
        settleUntil(() -> samples.count.get() > 0);
        for (int i = 0; i < 2; i++) { // each change of pace samples at once
            int before = samples.count.get();
            EventBus.getDefault().post(new ScreenOffEvent());
            settleUntil(() -> samples.count.get() > before && samples.period == 30 * 60 * 1000);
        }
        EventBus.getDefault().post(new ScreenOnEvent());
        settleUntil(() -> samples.period == 3000);
        NetworkSpeedManager.instance().stopMonitor();
        EventBus.getDefault().unregister(samples);
        assertEquals(3000, samples.period);
    }

    @Test
    public void openedWithoutANameItShowsTheStateTheConnectionReports() {
        // the toolbar button sends no network name
        ActivityController<NetworkStatusActivity> controller = Robolectric.buildActivity(NetworkStatusActivity.class,
                new Intent(app(), NetworkStatusActivity.class).putExtra("back_to_main", true)).setup();
        assertEquals("", text(controller.get(), R.id.tv_network_name));
        EventBus.getDefault().post(new NetworkState("default", null, 0, null)); // as NetworkChangeReceiver on a drop
        assertEquals(app().getString(R.string.network_disconnect), text(controller.get(), R.id.tv_network_name));
        controller.destroy();
    }
}
