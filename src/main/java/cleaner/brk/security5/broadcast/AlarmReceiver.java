/*
 * Dispatches the app's alarm broadcast by its integer alarm_type extra to a notification or upload
 * job. Types 64, 16 and 32 each read a last-action timestamp from AppPrefs and skip their reminder
 * when that time falls today. Type 256 always schedules the upload, and type 128 runs its job
 * directly inside onReceive. All other scheduled work is handed to TaskScheduler, so onReceive
 * returns without waiting for it.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.manager.ActiveNotificationManager;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.NotificationSender;
import cleaner.brk.security5.manager.UploadScanResultManager;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.DateUtils;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Any other action is ignored without logging.
        if(intentAction.equals("cleaner.brk.security5.action.alarm")){
            // A missing extra reads as 0. That matches no case and ends in the default branch's
            // error log.
            final int alarmType = intent.getIntExtra("alarm_type", 0);
            switch (alarmType){
                case 128:
                    ActiveNotificationManager.getInstance().doSecondPassiveActiveJob();
                    break;
                case 64:
                    // A pref that was never written reads as 0, the default passed here.
                    long lastHighCpuTime = AppPrefs.getLong("last_cpu_much_usage_time", 0);
                    if(DateUtils.isToday(lastHighCpuTime)) {
                        break;
                    }

                    // Scheduled through TaskScheduler with a first argument of 0 rather than run
                    // here, unlike the type 128 job above.
                    TaskScheduler.schedule(0, new Runnable() {
                        @Override
                        public void run() {
                            NotificationSender.getInstance().responseHighCpuAlarm();
                        }
                    });
                    break;
                case 16:
                    long lastBoostTime = AppPrefs.getLong("last_boost_time", 0);
                    if(DateUtils.isToday(lastBoostTime)){
                        break;
                    }
                    TaskScheduler.schedule(0, new Runnable() {
                        @Override
                        public void run() {
                            NotificationSender.getInstance().sendBoostNotification();
                        }
                    });
                    break;
                case 32:
                    long lastBatterySaveTime = AppPrefs.getLong("last_battery_save", 0);
                    if(DateUtils.isToday(lastBatterySaveTime)){
                        break;
                    }

                    TaskScheduler.schedule(0, new Runnable() {
                        @Override
                        public void run() {
                            NotificationSender.getInstance().sendOneTapSaveBattery();
                        }
                    });
                    break;
                case 256:
                    TaskScheduler.schedule(0, new Runnable() {
                        @Override
                        public void run() {
                            UploadScanResultManager.initAndUpLoad();
                        }
                    });
                    break;
                default:
                    // Reported through Logger.error only; no job runs for an unknown type.
                    Logger.error(new Exception("unrecognized alarm type:" + alarmType));
                    break;
            }
        }
    }
}
