/*
 * Stores SecurityProblemInfo rows matched by package name. Adding deletes existing rows for that
 * package and then saves the given object, while removing only deletes. Both take a sync flag that
 * runs the work on the caller's thread or hands it to TaskScheduler. Reads return a fresh list
 * that stays empty when the select throws.
 */
package cleaner.brk.security5.model.repo;

import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.thread.TaskScheduler;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

public class SecurityProblemDao {
    public static List<SecurityProblemInfo> getUnHandleProblem() {
        List<SecurityProblemInfo> problems = new ArrayList<>();
        try {
            List<SecurityProblemInfo> result = new Select().from(SecurityProblemInfo.class).execute();
            problems.addAll(result);
        } catch (Exception e) {

        } finally {
            // Returning from finally also discards anything the catch does not handle, such as an
            // Error, so callers always get a list.
            return problems;
        }
    }

    /**
     * With sync false, the captured info object is read only when the task runs.
     */
    public static void addProblemInfo(final SecurityProblemInfo info, boolean sync) {
        if (sync) {
            deleteInfo(info);
            saveInfo(info);
        } else {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    deleteInfo(info);
                    saveInfo(info);
                }
            });
        }
    }

    public static void removeProblemInfo(final SecurityProblemInfo info, boolean sync) {
        if (sync) {
            deleteInfo(info);
        } else {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    deleteInfo(info);
                }
            });
        }
    }

    private static void saveInfo(SecurityProblemInfo info) {
        info.save();
    }

    /**
     * Matches on packageName only, so every row for that package is deleted, not just the row for
     * this object.
     */
    private static void deleteInfo(SecurityProblemInfo info) {
        try {
            new Delete().from(SecurityProblemInfo.class).where("packageName=?", info.packageName).execute();
        } catch (Exception e) {}
    }
}
