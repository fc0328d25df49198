/*
 * Persists server configuration JSON as ServerConfigInfo rows. saveConfiguration saves a new
 * object holding the JSON through TaskScheduler and does not call removeConfigurationInfo itself.
 * removeConfigurationInfo deletes the rows whose primaryKey equals the fixed string primary_key
 * and swallows any exception. getConfiguration returns every stored row.
 */
package cleaner.brk.security5.model.repo;

import cleaner.brk.security5.model.pojo.ServerConfigInfo;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

public class ServerConfigDao {
    public static List<ServerConfigInfo> getConfiguration() {
        return new Select().from(ServerConfigInfo.class).execute();
    }

    public static void removeConfigurationInfo() {
        try {
            new Delete().from(ServerConfigInfo.class).where("primaryKey=?", "primary_key").execute();
        } catch (Exception e) {}
    }

    public static void saveConfiguration(final String json) {
        cleaner.brk.security5.thread.TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                ServerConfigInfo info = new ServerConfigInfo();
                info.dataJson = json;
                info.save();
            }
        });
    }
}
