/*
 * Tracks whether the screen is locked and whether a device cover is open, and opens
 * QuickChargingActivity when the screen turns off while charging. One receiver, registered with
 * the application context when the singleton is first built, handles screen on, screen off,
 * user-present and four vendor cover broadcasts, updating the screenLocked and coverOpen flags
 * that the getters expose. For three of the four cover actions, a closed cover also sends the
 * action_finish_quick_charging broadcast. isCalling lets the screen-off path skip the charging
 * screen while an app that handles calls is in the foreground.
 */
package cleaner.brk.security5.manager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import cleaner.brk.security5.activity.QuickChargingActivity;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.stats.Logger;

import java.util.ArrayList;
import java.util.List;

public class BatteryChangeManager {
    /**
     * Built on the first getInstance call, which also registers the receiver.
     */
    private static BatteryChangeManager instance = null;
    private Context context = null;
    /**
     * Starts true and is changed only by cover broadcasts; the charging screen opens only while it
     * is true.
     */
    private boolean coverOpen = true;
    private BroadcastReceiver screenReceiver;
    /**
     * Cleared in the constructor; while true, screen off never opens the charging screen.
     */
    private boolean paused;
    /**
     * Set on screen off and cleared on USER_PRESENT; screen on alone leaves it unchanged, because
     * the device counts as unlocked only once USER_PRESENT arrives.
     */
    private boolean screenLocked;

    private BatteryChangeManager() {
        // The application context is used both to register the receiver and to start the charging
        // activity.
        this.context = ApplicationEx.getInstance();
        this.screenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                ApplicationEx.getInstance();
                Logger.logDebug("BatteryChangeManager", "screen off");

                // Screen on changes no state; the lock flag waits for USER_PRESENT.
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // 亮屏时不做处理
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // 解锁了
                    screenLocked = false;
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {

                    Logger.logDebug("BatteryChangeManager",
                            "screen off");
                    screenLocked = true;

                    // The charging screen needs three things: charging, no call handler app in
                    // front, and paused false; each failed check returns early with the lock flag
                    // already set.
                    if (!BatteryStatus.getInstance().isCharging()) {
                        Logger.logDebug("BatteryChangeManager",
                                "screen off111");
                        return;
                    }
                    Logger.logDebug("BatteryChangeManager",
                            "screen off222");
                    if(isCalling() || paused) {
                        return;
                    }
                    Logger.logDebug("BatteryChangeManager",
                                "screen off333");


                    // Two prefs gate the launch: quick_charging defaults to true and
                    // quick_charging_enable to false, so with neither stored nothing starts. The
                    // cover must also be open.
                    if (AppPrefs.getBoolean("quick_charging", true)
                            && coverOpen) {
                        Logger.logDebug("BatteryChangeManager",
                                "screen off444");
                        try {
                            if(AppPrefs.getBoolean("quick_charging_enable", false)) {
                                Intent chargingIntent = new Intent();
                                // NEW_TASK is required because startActivity is called on a
                                // context that is not an activity.
                                chargingIntent.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                chargingIntent.setClass(
                                        context,
                                        QuickChargingActivity.class);
                                context.startActivity(chargingIntent);
                            }
                        } catch (Exception e) {
                            // A failed launch is only printed; the receiver keeps running.
                            e.printStackTrace();
                        }
                    }

                } else if (action. equals("com.samsung.cover.OPEN")) {
                    // The extra defaults to false, so a broadcast without it counts as a closed
                    // cover.
                    coverOpen = intent.getBooleanExtra("coverOpen",false);
                    if (!coverOpen) {
                        BatteryChangeManager.this.context
                                .sendBroadcast(new Intent(
                                        "action_finish_quick_charging"));
                    }

                } else if (action. equals("com.samsung.ssrm.COVER_OPEN")) {
                    coverOpen = intent.getBooleanExtra("coverOpen",false);
                    if(!coverOpen) {
                        BatteryChangeManager.this.context
                                .sendBroadcast(new Intent(
                                        "action_finish_quick_charging"));
                    }
                } else if (action. equals("com.huawei.android.cover.STATE")) {
                    // This cover action updates the flag but sends no finish broadcast.
                    coverOpen = intent.getBooleanExtra("coverOpen",false);
                    if(!coverOpen) {
                    }
                } else if(action.equals("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")) {
                    // This cover state is an int extra: 0, which is also the default, means open
                    // and any other value means closed.
                    coverOpen = intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0) == 0 ?
                            true : false;
                    if(!coverOpen) {
                        BatteryChangeManager.this.context
                                .sendBroadcast(new Intent(
                                        "action_finish_quick_charging"));
                    }
                }
            }
        };

        coverOpen = true;
        paused = false;

        // Each action the receiver branches on must be listed here; an action left out never
        // reaches onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("com.samsung.cover.OPEN");
        intentFilter.addAction("com.samsung.ssrm.COVER_OPEN");
        intentFilter.addAction("com.huawei.android.cover.STATE");
        intentFilter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
        // Registration happens in the constructor, so the receiver is active as soon as
        // getInstance first returns.
        BatteryChangeManager.this.context.registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * Returns the existing instance or builds it; only the building call registers the receiver.
     */
    public static BatteryChangeManager getInstance() {
        if (instance != null)
            return instance;
        instance = new BatteryChangeManager();
        return instance;
    }

    /**
     * Counts a call as active when the foreground app (from usage stats) or task belongs to a
     * package that resolves ACTION_CALL. Returns false when the handler list is null.
     */
    public boolean isCalling() {
        // The handler list is queried with the application context before the null checks below.
        Intent it = new Intent(Intent.ACTION_CALL);
        PackageManager pm = this.context.getPackageManager();
            List<ResolveInfo> list =pm.queryIntentActivities(it, PackageManager.GET_ACTIVITIES);

            if (context==null|| list==null){return false;}

            List<String> packagelist=new ArrayList<String>();
            for(ResolveInfo info:list){
                String  packageName= info.activityInfo.packageName;
                packagelist.add(packageName);
            }

            boolean inCall=false;
            //this is for Build.VERSION.SDK_INT >20
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
                inCall=packagelist.contains(TopActivityHelper.getTopActivityWithoutCheckPermission(context)) ;
            }
            else {
                ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);

                // If no running task is reported, inCall stays false.
                if (runningTaskInfos!=null && runningTaskInfos.size() !=0)
                    inCall=packagelist.contains(runningTaskInfos.get(0).topActivity.getPackageName()) ;
            }
        return inCall;
    }
    public boolean isCoverOpen() {

        return coverOpen;
    }

    /**
     * True from a screen off until the next USER_PRESENT; false before the first screen off.
     */
    public boolean isScreenLocked() {
        return screenLocked;
    }
}
