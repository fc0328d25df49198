/*
 * Detects a change of calendar day by checking the day of the year once an hour. When it differs
 * from the stored day, it posts a NewDayEvent on the default EventBus. The last seen day is kept
 * in AppPrefs under last_date_check, so a day change that happened while the app was not running
 * is posted at the first check after a restart.
 */
package cleaner.brk.security5.manager;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.events.NewDayEvent;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.DateUtils;

import de.greenrobot.event.EventBus;

public class DateManager implements ApplicationEx.AppCloseListener {
    private int lastDayOfYear;
    private static DateManager instance = null;

    public static DateManager getInstance() {
        if (instance == null) {
            synchronized (DateManager.class) {
                if (instance == null) {
                    instance = new DateManager();
                }
            }
        }
        return instance;
    }

    private DateManager() {

        // -100 marks "never stored". In that case today is used and stored, so the first run does
        // not post a new-day event.
        lastDayOfYear = AppPrefs.getInt("last_date_check", -100);
        if (lastDayOfYear == -100) {
            lastDayOfYear = DateUtils.getTodayDayInYear();
            AppPrefs.setInt("last_date_check", lastDayOfYear);
        }
        // A delay of 0 runs the first check at once. The period is 3,600,000 ms (one hour), so a
        // new day can be noticed up to an hour late.
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 60 * 60 * 1000, dayCheckTask);

    }
    private Runnable dayCheckTask = new Runnable() {
        @Override
        public void run() {
            int current = DateUtils.getTodayDayInYear();
            // Any difference counts, so both a new year (day 365 to day 1) and a clock set back
            // post the event.
            if (current != lastDayOfYear) {
                EventBus.getDefault().post(new NewDayEvent());
                // The new day is saved in both preferences and the field, so each day change posts
                // only one event.
                AppPrefs.setInt("last_date_check", current);
                lastDayOfYear = current;
                Logger.logDebug("DateManager", "OnNewDayComing: " + current);
            }
        }
    };

    @Override
    public void onAppClose() {
        // Removes the hourly check so no event is posted after the app closes.
        TaskScheduler.removeScheduledTask(dayCheckTask);
    }
}
