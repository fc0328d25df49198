/*
 * Tracks which app hash codes are recorded as uploaded, one RiskAppHashUploaded row each.
 * addUploadedHashcode goes through TaskScheduler and deletes any row with the same hash before
 * saving, so repeats collapse to one row. The read returns the stored hashes and logs each one.
 */
package cleaner.brk.security5.model.repo;

import cleaner.brk.security5.model.pojo.RiskAppHashUploaded;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import cleaner.brk.security5.stats.Logger;

public class RiskAppHashDao {
    public static List<String> getRiskAppHashcodeUploadedList() {
        List<RiskAppHashUploaded> list = new Select().from(RiskAppHashUploaded.class).execute();
        List<String> hashcodes = new ArrayList<>();
        for (RiskAppHashUploaded uploaded : list) {
            hashcodes.add(uploaded.appHashcode);
            // Logs every stored hash under this tag, so log output grows with the row count.
            Logger.logInfo("RiskAppHashcodeUploadedDAO",uploaded.appHashcode);
        }
        return hashcodes;
    }

    public static void removeAppHashcode(String appHashcode) {
        try {
            // Exceptions are swallowed, so addUploadedHashcode goes on to save even when this
            // delete fails.
            new Delete().from(RiskAppHashUploaded.class).where("appHashcode=?", appHashcode).execute();
        } catch (Exception e) {}
    }

    public static void addUploadedHashcode(final String appHashcode) {
        // 另起一个后台线程进行写入数据库
        cleaner.brk.security5.thread.TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                removeAppHashcode(appHashcode);
                RiskAppHashUploaded uploaded = new RiskAppHashUploaded();
                uploaded.appHashcode = appHashcode;
                uploaded.save();
            }
        });
    }
}
