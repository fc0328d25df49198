package cleaner.brk.security5;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cleaner.brk.security5.manager.BatteryMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app in its host, Robolectric (see the README). It builds the
 * application and the component named by -Dlaunch (an activity, receiver or service; default the
 * launcher activity), with the extras of -Dextras (key=value,...; numbers and true/false are typed)
 * and the action of -Daction, lets the main looper run for -Dseconds, prints the texts on screen
 * and saves a PNG of the window as target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ProcessTable.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device that Robolectric plays: 4 GB of memory (1 GB free), a 16 GB data partition
        // (6 GB free), a battery at 60 %, 35 °C and 3.8 V drawing 500 mA, and sounds that play for a minute.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4 << 20, 1536 << 10, 1536 << 10);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 60)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 350)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3800));
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500000);
        // Beside the system and this app (whose process is this JVM), it runs a game, a map and a mail
        // app: installed, each with its CPU share, memory (see ProcessTable) and minutes in use today.
        ProcessTable.play("system 612 4 98304 system_server", "u0_a50 " + ProcessHandle.current().pid() + " 2 81920 " + app.getPackageName(),
                "u0_a61 2101 12 184320 com.example.game", "u0_a62 2203 6 51200 com.example.maps", "u0_a63 2310 1 40960 com.example.mail");
        long now = System.currentTimeMillis();
        for (String[] run : new String[][] {{"com.example.game", "Game", "45"}, {"com.example.maps", "Maps", "20"}, {"com.example.mail", "Mail", "10"}}) {
            AppTest.install(run[0], run[1], 0, null);
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    UsageStatsBuilder.newBuilder().setPackageName(run[0]).setFirstTimeStamp(now - 3600000).setLastTimeStamp(now)
                            .setTotalTimeInForeground(Long.parseLong(run[2]) * 60000).build());
        }
        // The app has been running: its receivers have had the battery state.
        AppTest.settleUntil(() -> BatteryMonitor.availBatteryPercent() == 60);
        // Frames follow the clock, which the loop below advances, so endless animations run.
        ShadowChoreographer.setPaused(true);
        String name = System.getProperty("launch", "activity.MainActivity");
        Class<?> cls = Class.forName(name.startsWith("cleaner.") ? name : "cleaner.brk.security5." + name);
        Intent intent = new Intent(app, cls);
        if (System.getProperty("action") != null) {
            intent.setAction(System.getProperty("action"));
        }
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (!pair.contains("=")) {
                continue;
            }
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            if (value.matches("-?\\d+")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        Activity activity = null;
        if (Activity.class.isAssignableFrom(cls)) {
            activity = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup().get();
        } else if (Service.class.isAssignableFrom(cls)) {
            Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
        } else {
            app.sendBroadcast(intent.setComponent(null).setClass(app, cls));
        }
        long seconds = Long.parseLong(System.getProperty("seconds", "5"));
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started: " + started);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n);
        }
        if (activity != null) {
            View root = activity.getWindow().getDecorView();
            System.out.println("screen " + cls.getSimpleName() + ":");
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/launch.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png.getAbsolutePath());
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
