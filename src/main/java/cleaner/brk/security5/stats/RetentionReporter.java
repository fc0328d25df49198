/*
 * Runs at most one retention report and one activity report at a time, each guarded by an atomic
 * busy flag and retried after failures. A report is attempted when the stored day differs from
 * today's day of year. The busy flag clears only on success, so calls made while a task is pending
 * or retrying do nothing.
 */
package cleaner.brk.security5.stats;

import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.scan.ActivityDayReportTask;
import cleaner.brk.security5.scan.BaseTask;
import cleaner.brk.security5.scan.RetentionReportTask;
import cleaner.brk.security5.util.DateUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RetentionReporter {
    private static AtomicBoolean status_retention_task = new AtomicBoolean(false);
    private static BaseTask retentionTask;
    private static BaseTask activityTask;

    private static AtomicBoolean status_activity_task = new AtomicBoolean(false);
    private static AtomicInteger attempt_retention_number = new AtomicInteger(0);
    private static AtomicInteger attempt_activity_number = new AtomicInteger(0);

    public static void reportRetention() {
        // The preference block below runs once ever: on the first run, a nonzero retention_day
        // also sets quick_charging_enable, and judged_charging_enable then keeps the block from
        // running again.
        int recall_day = AppPrefs.getInt("retention_day", 0);
        boolean isReported = AppPrefs.getBoolean("judged_charging_enable", false);
        if (!isReported) {
            if (recall_day != 0) {
                AppPrefs.setBoolean("quick_charging_enable", true);
            }
            AppPrefs.setBoolean("judged_charging_enable", true);
        }

        if (recall_day != DateUtils.getTodayDayInYear()) {
            sendRetentionRequest();
        }
    }

    public static void reportActivity() {
        int recall_day = AppPrefs.getInt("activity_day", 0);
        if (recall_day != DateUtils.getTodayDayInYear()) {
            sendActivityRequest();
        }
    }

    // Retries with a delay that grows by five minutes per failed attempt
    private static void sendRetentionRequest() {
        // The flag stays true through retries, so repeated screen-on calls never start a second
        // task.
        if (!status_retention_task.get()) {
            status_retention_task.set(true);
            retentionTask =
                    new RetentionReportTask().setCallback(new RetentionReportTask.PostFinishListener() {

                        @Override
                        public void postFinish(boolean status) {
                            Logger.d("RemoteLog", "sendRetentionRequest:" + status);
                            if (status) {
                                status_retention_task.set(false);
                                attempt_retention_number.set(0);
                                retentionTask = null;
                            } else {
                                // Each failure raises the counter before rescheduling the same
                                // task: the first failure waits 5 minutes, the second 10 and the
                                // third 15.
                                attempt_retention_number.getAndIncrement();

                                retentionTask.startDelay(attempt_retention_number.get() * 5L * 60 * 1000);
                            }
                        }
                    });

            // The first attempt uses the current counter, normally 0, so it starts without delay.
            retentionTask.startDelay(attempt_retention_number.get() * 5L * 60 * 1000);
        }
    }

    private static void sendActivityRequest() {
        if (!status_activity_task.get()) {
            status_activity_task.set(true);
            activityTask =
                    new ActivityDayReportTask().setCallback(new ActivityDayReportTask.PostFinishListener() {

                        @Override
                        public void postFinish(boolean status) {
                            Logger.d("RemoteLog", "sendActivityRequest:" + status);
                            // Success resets the counter and releases the task, so a later call
                            // can start a new one.
                            if (status) {
                                status_activity_task.set(false);
                                attempt_activity_number.set(0);
                                activityTask = null;
                            } else {
                                attempt_activity_number.getAndIncrement();
                                activityTask.startDelay(attempt_activity_number.get() * 5L * 60 * 1000);
                            }
                        }
                    });

            activityTask.startDelay(attempt_activity_number.get() * 5L * 60 * 1000);
        }
    }
}
