/*
 * Keeps locked package names as ActiveAndroid LockerApp rows. Adding goes through TaskScheduler:
 * it first deletes any row with the same package name, so repeated adds leave one row, then saves
 * and posts LockerAddedEvent. Reads and removals run on the caller's thread.
 */
package cleaner.brk.security5.model.repo;

import cleaner.brk.security5.model.events.LockerAddedEvent;
import cleaner.brk.security5.model.pojo.LockerApp;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class LockerAppDao {
    public static List<String> getLockerAppList() {
        List<LockerApp> apps = new Select().from(LockerApp.class).execute();
        List<String> names = new ArrayList<>();
        for (LockerApp app : apps) names.add(app.packageName);
        return names;
    }

    /**
     * Posts no event, unlike addLockerApp, so subscribers learn of removals only some other way.
     */
    public static void removeLockerApp(String packageName) {
        try {
            // Any exception from the delete is swallowed, and callers get no signal that nothing
            // was removed.
            new Delete().from(LockerApp.class).where("packageName=?", packageName).execute();
        } catch (Exception e) {}
    }

    public static void addLockerApp(final String packageName) {
        // 另起一个后台线程进行app写入数据库
        cleaner.brk.security5.thread.TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                removeLockerApp(packageName);
                LockerApp app = new LockerApp();
                app.packageName = packageName;
                app.save();
                // 通知私密空间app添加状态改变
                EventBus.getDefault().post(new LockerAddedEvent());
            }
        });
    }
}
