/*
 * Listens to battery broadcasts for the whole app. It tracks whether the device is charging, opens
 * the quick charging screen when a charger is connected, and keeps the start level and time of the
 * current AC, USB or discharge session. The plug-in edge is found by comparing the current status
 * with a charge flag kept in AppPrefs, so it survives a process restart. Home detection uses
 * TopActivityHelper on newer Android and the running task list on older ones, with the home
 * package list loaded at each plug-in edge.
 */
package cleaner.brk.security5.manager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;

import cleaner.brk.security5.activity.QuickChargingActivity;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.stats.Logger;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BatteryStatus {
    public static String TAG = "BatteryChangeManager";
    /**
     * Created by the first getInstance call. Creating it registers the receiver, so that call is
     * what starts the tracking.
     */
    private static BatteryStatus instance = null;
    /**
     * Start levels are percents and start times are wall-clock milliseconds. A level of -1 means
     * no session of that kind is running.
     */
    long acStartLevel = -1, dischargeStartLevel = -1, usbStartLevel = -1, acStartTime = -1, dischargeStartTime = -1,
            usbStartTime = -1;
    private final int threshold= 150000;
    private List<String> homePackages = null;
    /**
     * Updated on every battery broadcast; true for both charging and full status.
     */
    private boolean charging = false;
    // 1 if a charger was connected at the previous broadcast, 0 otherwise
    private int lastChargeStatus = 0;
    private int voltage = 0;
    private Context appContext;

    /**
     * The receiver is registered on the application context rather than an activity, so it is not
     * tied to any screen's lifecycle.
     */
    private BatteryStatus() {
        appContext = ApplicationEx.getInstance();
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        appContext.registerReceiver(batteryReceiver, batteryFilter);
    }

    public static BatteryStatus getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new BatteryStatus();
            return instance;
        }
    }

    private void showChargingNote(ApplicationEx app, final Context context) {
    }

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                ApplicationEx app = ApplicationEx.getInstance();
                // Read from preferences on every broadcast instead of trusting the field, so an
                // edge is still detected after the process restarts.
                lastChargeStatus = AppPrefs.getInt("lastChargeStatus", 0);
                int current_status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                switch (current_status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                    case BatteryManager.BATTERY_STATUS_FULL:
                        charging = true;
                        // Runs once per plug-in: the status is stored as 1 below, so later
                        // charging broadcasts skip this block until a non-charging status stores
                        // 0. For broadcasts discharging, charging, charging, only the second one
                        // enters here.
                        if (lastChargeStatus == 0) {
                            boolean shouldShow = AppPrefs.getBoolean("quick_charging", true);
                            // The home package list is loaded only here, so isHome returns false
                            // until the first plug-in edge after the process starts.
                            homePackages = loadHomePackages();
                            PackageManager pm = context.getPackageManager();
                            boolean installed = false;
                            try {
                                // getPackageInfo throws NameNotFoundException for a package that
                                // is not installed, which is how the catch below detects that it
                                // is absent.
                                pm.getPackageInfo("com.lionmobi.battery", PackageManager.GET_ACTIVITIES);
                                installed = true;
                            } catch (Exception e) {
                                installed = false;
                            }
                            boolean shouldShowNote = false;
                            // The note is wanted only if that package is absent and the
                            // boost_charging_note flag is still false.
                            if (!installed && !AppPrefs.getBoolean("boost_charging_note", false)) {
                                shouldShowNote = true;
                            } else {
                                shouldShowNote = false;
                            }
                            Logger.logDebug(TAG, "shouldShowNote: " + shouldShowNote + " isHome:" + isHome() + " screenLocked:"
                                    + BatteryChangeManager.getInstance().isScreenLocked() + " isCoverOpen:"
                                    + BatteryChangeManager.getInstance().isCoverOpen());
                            // The charging screen is considered only when the user is on the home
                            // screen or the screen is locked, and the cover is reported open.
                            if ((isHome() || BatteryChangeManager.getInstance().isScreenLocked())
                                    && BatteryChangeManager.getInstance().isCoverOpen()) {
                                Logger.logDebug(TAG, "shouldShow: " + shouldShow);
                                if (shouldShow) {
                                    try {
                                        // Two preferences gate the screen. quick_charging defaults
                                        // to true and quick_charging_enable to false, so nothing
                                        // opens until the second one is set.
                                        if (AppPrefs.getBoolean("quick_charging_enable", false)) {
                                            Intent chargingIntent = new Intent();
                                            // NEW_TASK is required because the activity is started
                                            // from a receiver's context rather than from an
                                            // activity.
                                            chargingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            chargingIntent.setClass(context, QuickChargingActivity.class);
                                            context.startActivity(chargingIntent);
                                        }
                                    } catch (Exception e) {
                                        // A failed start is only printed, and the status below is
                                        // still stored as 1.
                                        e.printStackTrace();
                                    }

                                } else if (shouldShowNote) {
                                    showChargingNote(app, context);
                                }

                            } else {
                                if (!shouldShow) {
                                    if (shouldShowNote) {
                                        showChargingNote(app, context);
                                    }
                                }

                            }
                        }
                        AppPrefs.setInt("lastChargeStatus", 1);
                        break;
                    default:
                        charging = false;
                        // Every status other than charging and full, including unknown and not
                        // charging, counts as unplugged for the edge check.
                        AppPrefs.setInt("lastChargeStatus", 0);
                        break;
                }
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Converts the level to a percent. A level of 45 on a scale of 50 gives 90, and
                // missing extras give 100 * 100 / 100 = 100.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 / scale;

                long now = System.currentTimeMillis();
                // First pass resets sessions by status. DISCHARGING and NOT_CHARGING start a
                // discharge session only if none is running, so its start level and time survive
                // repeated broadcasts.
                switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        acStartLevel = dischargeStartLevel = usbStartLevel = -1;
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        dischargeStartLevel = -1;
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        acStartLevel = -1;
                        if (dischargeStartLevel == -1) {
                            dischargeStartLevel = level;
                            dischargeStartTime = now;
                        }
                        usbStartLevel = -1;
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        acStartLevel = dischargeStartLevel = usbStartLevel = -1;
                        break;
                    default:
                        break;
                }
                // Only CHARGING counts as connected. A full battery on the charger leaves the AC
                // and USB start levels at -1, as set by the first switch.
                boolean isPowerConnected = false;
                switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        isPowerConnected = true;
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    default:
                        isPowerConnected = false;
                        break;
                }
                if (isPowerConnected) {
                    // A missing plugged extra is read as AC. Each plug type starts its session
                    // only if none is running, so plugging into AC at 40 percent and then
                    // receiving broadcasts at 41 and 42 keeps acStartLevel at 40 with the first
                    // timestamp.
                    switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)) {
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            if (acStartLevel == -1) {
                                acStartLevel = level;
                                acStartTime = now;
                            }
                            dischargeStartLevel = usbStartLevel = -1;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:

                            acStartLevel = dischargeStartLevel = -1;
                            if (usbStartLevel == -1) {
                                usbStartLevel = level;
                                usbStartTime = now;
                            }
                            break;
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            acStartLevel = dischargeStartLevel = -1;
                            if (usbStartLevel == -1) {
                                usbStartLevel = level;
                                usbStartTime = now;
                            }
                            break;
                        default:
                            // An unrecognised plug type ends every session.
                            acStartLevel = dischargeStartLevel = usbStartLevel = -1;
                            break;
                    }
                }
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                }
            }
        }
    };

    /**
     * Reflects only the latest battery broadcast; it is false until the first broadcast arrives.
     */
    public boolean isCharging() {
        return charging;
    }


    /**
     * Collects every package with an activity that answers the home intent, so the list holds
     * several launchers when several are installed.
     */
    private List<String> loadHomePackages() {
        List<String> names = new ArrayList<String>();
        PackageManager pm = appContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfos) {
            names.add(ri.activityInfo.packageName);
        }
        return names;
    }

    /**
     * Returns false when no home packages have been loaded yet. On API 21 and above it compares
     * the foreground app that usage stats report, and below that the top task's package.
     */
    public boolean isHome() {
        boolean isHome = false;
        if (appContext == null || homePackages == null) {
            return isHome;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // A null or empty top package is not in the list, so it gives false.
            isHome = homePackages.contains(TopActivityHelper.getTopActivityWithoutCheckPermission(appContext));
        } else {
            ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
            if (rti == null) {
                return isHome;
            }
            isHome = homePackages.contains(rti.get(0).topActivity.getPackageName());

        }
        return isHome;
    }

}
