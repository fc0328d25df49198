package cleaner.brk.security5;

import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.*;

import thirdparty.locker.view.PasswordView;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the locker, toolbar, notification and hot-dot job tests. */
public abstract class BackgroundJobTest extends AppTest {

    /** Late worker posts must reach the main looper before Robolectric clears it, or EventBus's main poster stalls. */
    @After
    public void drainMainThreadEvents() {
        settle(1500);
    }

    /** The clock is the host's: the default time zone is moved so that it is half past the hour. */
    static void setLocalHour(int hour) {
        long day = 24 * 3600000L;
        long offset = (hour * 3600000L + 1800000L - System.currentTimeMillis() % day) % day;
        offset += offset > day / 2 ? -day : offset <= -day / 2 ? day : 0;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    /** Installs a launchable app and tells the app so, as the system does. */
    static void install(String pkg, String label, boolean system) throws Exception {
        install(pkg, label, system ? ApplicationInfo.FLAG_SYSTEM : 0, null);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
        announce(pkg);
    }

    /** Usage access granted, with the launcher in front. */
    static void grantUsageAccess() {
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app().getApplicationInfo().uid, app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        shadowOf(app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.android.launcher3")
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now + 3600000).setLastTimeUsed(now).build());
    }

    static void storePin(String pin) {
        app().getSharedPreferences("locker_settings", Context.MODE_PRIVATE).edit().putInt("mode", 1).putString("password", pin).commit();
    }

    static String lockerPref(String key) {
        return app().getSharedPreferences("locker_settings", Context.MODE_PRIVATE).getString(key, "");
    }

    static void tapPin(Activity activity, String pin) {
        tapPin(activity.getWindow().getDecorView(), pin);
    }

    static void tapPin(View root, String pin) {
        for (char c : pin.toCharArray()) {
            for (Button b : all(find(root, PasswordView.class), Button.class)) {
                if (b.getText().toString().equals(String.valueOf(c))) {
                    b.performClick();
                    break;
                }
            }
        }
    }

    /** Fills in the e-mail twice in the security e-mail dialog shown last and confirms it. */
    static void confirmSecurityEmail(String email) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = all(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(email);
        fields.get(1).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The notification's custom view as the status bar shows it. */
    static View render(Notification n) {
        return n.contentView.apply(app(), new FrameLayout(app()));
    }

    /** The drawable resource shown by an image view, or 0. */
    static int imageOf(View root, int id) {
        Drawable d = ((ImageView) root.findViewById(id)).getDrawable();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    static <T extends View> T find(View root, Class<T> cls) {
        List<T> found = all(root, cls);
        return found.isEmpty() ? null : found.get(0);
    }

    static <T extends View> List<T> all(View root, Class<T> cls) {
        List<T> found = new ArrayList<T>();
        if (cls.isInstance(root)) {
            found.add(cls.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), cls));
        }
        return found;
    }
}
