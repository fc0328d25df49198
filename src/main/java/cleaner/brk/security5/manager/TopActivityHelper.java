/*
 * Finds the foreground app and reports each change through a timer that runs once a second.
 * Monitoring runs only while usage access is granted (assumed on older Android), a password is
 * stored and at least one app is locked. Locker changes re-check these conditions, a screen off
 * stops the timer and the next screen on restarts it, and a permission loss seen while polling
 * stops it. Start and stop share one timer field guarded by the instance lock. The constructor
 * registers for events and app close before its first check.
 */
package cleaner.brk.security5.manager;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.password.PasswordHelper;
import cleaner.brk.security5.model.events.ScreenOnEvent;
import cleaner.brk.security5.model.events.ScreenOffEvent;
import cleaner.brk.security5.model.events.LockerChangedEvent;
import cleaner.brk.security5.model.events.TopAppChangedEvent;
import cleaner.brk.security5.model.events.PermissionRevokedEvent;
import cleaner.brk.security5.model.repo.LockerAppDao;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.util.StringUtils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Polls the foreground package every second while monitoring is allowed, posting a
 * TopAppChangedEvent of the new and previous package on each change.
 */
public class TopActivityHelper implements ApplicationEx.AppCloseListener {
    private static TopActivityHelper instance = null;
    private Context appContext;
    private Timer timer = null;
    private static String TAG = "ForegroundAppMonitor";
    /**
     * Starts empty, so the first app detected is posted with an empty previous package.
     */
    private String lastTopPackage = "";
    /**
     * Set at screen off to whether a timer was running. It is written and read on EventBus
     * background threads.
     */
    private boolean restartPending;

    private TopActivityHelper() {
        appContext = ApplicationEx.getInstance();
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(this);
        refreshMonitor();
    }

    public static TopActivityHelper getInstance() {
        if (instance == null) {
            synchronized (TopActivityHelper.class) {
                if (instance == null) {
                    instance = new TopActivityHelper();
                }
            }
        }
        return instance;
    }


    /**
     * Does no permission check itself. On Lollipop and above it returns an empty string when usage
     * access is denied or no app was used recently, and any exception on that path is swallowed
     * because the finally block returns.
     */
    public static String getTopActivityWithoutCheckPermission(Context context) {
        String topActivity = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                long endTime = System.currentTimeMillis();
                // Looks back 200,000 ms (200 seconds), so an app last used before that is not
                // found.
                long beginTime = endTime - 200000;

                List<UsageStats> stats;
                stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                        beginTime, endTime);

                if (stats != null) {
                    SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
                    for (UsageStats sts : stats) {
                        // Keyed by last use time, so the last key is the most recently used app.
                        // Two apps with the same time keep only the one later in the list.
                        runningTask.put(sts.getLastTimeUsed(), sts);
                    }
                    if (runningTask.isEmpty()) {
                        return topActivity;
                    }
                    try {
                        UsageStats st = runningTask.get(runningTask.lastKey());
                        topActivity = st.getPackageName();
                        Class<?> cls = st.getClass();
                        // Reads a hidden field by reflection. If that fails, the error is logged
                        // and the package name is kept.
                        Field field = cls.getDeclaredField("mLastEvent");
                        int event = (Integer) field.get(st);

                        // 2 is MOVE_TO_BACKGROUND: the latest app is no longer in front
                        if (UsageEvents.Event.MOVE_TO_BACKGROUND == event) {
                            // The monitor task treats null like empty and posts nothing for it.
                            topActivity = null;
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            } catch (Exception e) {
            } finally {
                return topActivity;
            }
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Below Lollipop, the package comes from the top of the running task list; an empty
            // list leaves the empty string.
            List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
            if (rti != null && rti.size() != 0) {
                topActivity = rti.get(0).topActivity.getPackageName();
            }
        }

        return topActivity;
    }


    /**
     * Re-checks the start conditions whenever the locked apps change, starting or stopping the
     * timer.
     */
    public void onEventMainThread(LockerChangedEvent event) {
        refreshMonitor();
    }

    /**
     * Restarts only a monitor that a screen off shut down. The flag is cleared after the
     * restart.
     */
    public void onEventAsync(ScreenOnEvent event) {
        if (restartPending) {
            refreshMonitor();
            restartPending = false;
        }
    }

    public void onEventAsync(ScreenOffEvent event) {
        // Remembers whether this call actually stopped a timer, so a screen on does not start
        // monitoring that was already off.
        restartPending = stopMonitor();
    }

    private void refreshMonitor() {
        if (canMonitor()) {
            startMonitor();
        } else {
            stopMonitor();
        }
    }

    /**
     * Synchronized with stopMonitor so the timer field is not created twice or cancelled while it
     * is being set. An existing timer makes the call a no-op.
     */
    @SuppressWarnings("deprecation")
    private synchronized void startMonitor() {
        if (timer != null) {
            Logger.logDebug(TAG, "startGetForegroundPackage: has started");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!UsageStatsPermissionHelper.isStatAccessPermissionAllow(
                    ApplicationEx.getInstance(), false)) {

                Logger.logDebug(TAG, "startGetForegroundPackage: no permission");
                return;
            }

        }

        Logger.logDebug(TAG, "startGetForegroundPackage: start");
        timer = new Timer();

        // Runs on the Timer's own thread, first at once and then every 1000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String topActivity = getTopActivityWithoutCheckPermission(appContext);
                // An empty or null result, or a repeat of the last package, posts nothing. The
                // event carries the new package first, then the previous one.
                if (!StringUtils.isEmpty(topActivity) && !topActivity.equals(lastTopPackage)) {
                    EventBus.getDefault().post(new TopAppChangedEvent(topActivity, lastTopPackage));
                    lastTopPackage = topActivity;
                }

                // An empty result on Lollipop and above may mean usage access was withdrawn, so
                // the permission is checked again. If it is denied, a PermissionRevokedEvent is
                // posted and the timer cancels itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StringUtils.isEmpty(topActivity)) {
                    if (!UsageStatsPermissionHelper.isStatAccessPermissionAllow(
                            ApplicationEx.getInstance(), false)) {
                        Logger.logDebug(TAG, "startGetForegroundPackage: user cancel permission out of APP");
                        EventBus.getDefault().post(new PermissionRevokedEvent());
                        stopMonitor();
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Returns true only when a running timer was cancelled.
     */
    private synchronized boolean stopMonitor() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            Logger.logDebug(TAG, "stop foreground monitor");
            return true;
        } else {
            return false;
        }
    }

    private boolean canMonitor() {
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hasPermission = UsageStatsPermissionHelper.isStatAccessPermissionAllow(
                    ApplicationEx.getInstance(), false);
        } else {
            hasPermission = true;
        }
        boolean hasPassword = PasswordHelper.isPasswordStored(ApplicationEx.getInstance());
        int lockerCount = LockerAppDao.getLockerAppList().size();
        boolean hasLockerApps = lockerCount > 0;

        // All three must hold. For example, a stored password with no locked app keeps the monitor
        // off.
        return hasPermission && hasPassword && hasLockerApps;

    }

    @Override
    public void onAppClose() {
        // Unregisters from the EventBus so screen and locker events no longer reach this instance.
        EventBus.getDefault().unregister(this);
    }
}
