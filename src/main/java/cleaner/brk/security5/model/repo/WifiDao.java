/*
 * Records Wi-Fi networks marked as checked, one CheckedWifi row per BSSID. Adding goes through
 * TaskScheduler: it deletes any row with the same bssid, saves one holding the given bssid and
 * ssid, then tells SecurityScanCache that Wi-Fi info changed. Removal on its own does not notify
 * the cache.
 */
package cleaner.brk.security5.model.repo;

import cleaner.brk.security5.manager.SecurityScanCache;
import cleaner.brk.security5.model.pojo.CheckedWifi;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

public class WifiDao {
    public static List<CheckedWifi> getCheckedWifiList() {
        return new Select().from(CheckedWifi.class).execute();
    }

    public static void addCheckedWifiInfo(final String bssid, final String ssid) {
        cleaner.brk.security5.thread.TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                removeCheckedWifiInfo(bssid);
                CheckedWifi info = new CheckedWifi();
                info.bssid = bssid;
                info.ssid = ssid;
                info.save();
                SecurityScanCache.getInstance().notifyWifiInfoChanged();
            }
        });

    }

    public static void removeCheckedWifiInfo(String bssid) {
        try {
            // Exceptions are swallowed, so the add path still saves when this delete fails.
            new Delete().from(CheckedWifi.class).where("bssid=?", bssid).execute();
        } catch (Exception e) {}
    }
}
