/*
 * Tests the boot path and LionWorkService. startedServices takes every queued started-service
 * intent off Robolectric's list and returns their class names. awaitStartUpServices first takes
 * away the services started by the app's own start, so the set read after boot() holds only what
 * the boot receiver started. The first test, first by name order, checks boot, the service's
 * EventBus subscriber, the pause of battery-stats sampling while the screen is off, and the
 * service starting itself again when destroyed. The second test reports both services as already
 * running and expects boot to start neither of them.
 */
package cleaner.brk.security5;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cleaner.brk.security5.broadcast.BootServiceReceiver;
import cleaner.brk.security5.model.events.TopAppChangedEvent;
import cleaner.brk.security5.service.ForegroundToolBarService;
import cleaner.brk.security5.service.LionWorkService;

import com.battery.stats.BatteryStatsListener;
import com.batterystats.model.RealTimeStatsData;

import de.greenrobot.event.EventBus;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boot start, the work service's managers and its screen on/off reaction. The system receivers
 * are registered once per JVM (on the first test's app), so the test that needs them runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkServiceJobTest extends AppTest {

    private static Set<String> startedServices() {
        Set<String> started = new HashSet<>();
        Intent service;
        // getNextStartedService removes each intent it returns, so the loop empties the list and a
        // second call right after gives an empty set.
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            started.add(service.getComponent().getClassName());
        }
        return started;
    }

    /** Waits until the app's start has started its services, and takes them from the list. */
    private static void awaitStartUpServices() throws Exception {
        Set<String> started = new HashSet<>();
        // started lives outside the lambda because each poll empties the list: the two services
        // may arrive in different polls, and the set keeps the first until the second shows up.
        settleUntil(() -> {
            started.addAll(startedServices());
            return started.contains(LionWorkService.class.getName()) && started.contains(ForegroundToolBarService.class.getName());
        });
    }

    /** Delivers the boot broadcast: the main looper runs the receiver. */
    private static void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), BootServiceReceiver.class));
        // sendBroadcast only queues delivery on the main looper; idle runs the receiver now, so
        // its service starts are queued before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the battery statistics are paused (the stand-in keeps that to itself). */
    private static boolean paused(com.battery.stats.BatteryStatsManager stats) throws Exception {
        Field powerSave = stats.getClass().getDeclaredField("powerSave");
        powerSave.setAccessible(true);
        // Reading inside a block synchronized on stats sees any write made in a block synchronized
        // on that same object.
        synchronized (stats) {
            return powerSave.getBoolean(stats);
        }
    }

    @Test
    public void bootStartsServicesAndWorkServiceReactsToScreen() throws Exception {
        // The services started by the app's own start are taken away first, so both services must
        // be started again by boot() to pass.
        awaitStartUpServices();
        boot();
        Set<String> started = startedServices();
        assertTrue(started.contains(LionWorkService.class.getName()));
        assertTrue(started.contains(ForegroundToolBarService.class.getName()));

        // Nothing subscribes before the service exists, so the later check proves that starting
        // the service added the subscriber.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(TopAppChangedEvent.class));
        // startCommand(0, 1) calls onStartCommand after create, with no flags and start id 1.
        ServiceController<LionWorkService> service = Robolectric.buildService(LionWorkService.class).create().startCommand(0, 1);
        settleUntil(() -> EventBus.getDefault().hasSubscriberForEvent(TopAppChangedEvent.class));
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(TopAppChangedEvent.class)); // AppLockManager is armed

        // the battery-stats sampling pauses while the screen is off and resumes when it is on
        final AtomicInteger samples = new AtomicInteger();
        com.battery.stats.BatteryStatsManager stats = com.battery.stats.BatteryStatsManager.getInstance(app());
        stats.addRealTimeStatsListener(new BatteryStatsListener() {
            @Override
            public void onRealTimeStatsDataUpdated(RealTimeStatsData data) {
                samples.incrementAndGet();
            }
        });
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Sampling starts only after the paused flag is seen, so the screen-off broadcast has been
        // handled and any sample in the next 500 ms would mean the pause was ignored.
        settleUntil(() -> paused(stats));
        stats.startRealTimeStats();
        settle(500);
        int whileOff = samples.get();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settleUntil(() -> samples.get() > 0);
        assertEquals(0, whileOff);
        assertTrue(samples.get() > 0);

        service.destroy(); // keep-alive: it starts itself again
        assertTrue(startedServices().contains(LionWorkService.class.getName()));
    }

    @Test
    public void bootWithServicesRunningStartsNone() throws Exception {
        // Startup services are taken away first, so any service found after boot() could only have
        // come from the boot receiver.
        awaitStartUpServices();
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        // Both services are listed as running under the app's own process name, and boot must then
        // start neither of them.
        for (Class<?> cls : new Class<?>[]{LionWorkService.class, ForegroundToolBarService.class}) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.process = app().getPackageName();
            info.service = new ComponentName(app(), cls);
            running.add(info);
        }
        shadowOf(am).setServices(running);
        boot();
        Set<String> started = startedServices();
        assertFalse(started.contains(LionWorkService.class.getName()));
        assertFalse(started.contains(ForegroundToolBarService.class.getName()));
    }
}
