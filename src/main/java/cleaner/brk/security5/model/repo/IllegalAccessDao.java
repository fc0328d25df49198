/*
 * Reads and writes IllegalAccessInfo rows through ActiveAndroid. The read runs a select on the
 * caller's thread. Adding hands work to TaskScheduler, which saves a row stamped with the current
 * time and then posts IllegalAccessUpdatedEvent on the default EventBus.
 */
package cleaner.brk.security5.model.repo;

import cleaner.brk.security5.model.events.IllegalAccessUpdatedEvent;
import cleaner.brk.security5.model.pojo.IllegalAccessInfo;

import com.activeandroid.query.Select;

import de.greenrobot.event.EventBus;

import java.util.List;

public class IllegalAccessDao {
    public static List<IllegalAccessInfo> getIllegalAccessInfoList() {
        return new Select().from(IllegalAccessInfo.class).execute();
    }

    /**
     * Nothing removes earlier rows first, so each call adds another record even for the same
     * package.
     */
    public static void addIllegalAccessInfo(final String packageName) {
        cleaner.brk.security5.thread.TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                IllegalAccessInfo info = new IllegalAccessInfo();
                info.packageName = packageName;
                info.timeStamp = System.currentTimeMillis();
                info.save();
                EventBus.getDefault().post(new IllegalAccessUpdatedEvent());
            }
        });
    }
}
