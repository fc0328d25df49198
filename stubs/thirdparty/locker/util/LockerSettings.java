// Stand-in for the app-locker library's settings snapshot: read once from SharedPreferences file
// "locker_settings" (keys "mode", "password", "pattern", "tactileFeedback", "switchButtons").
package thirdparty.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LockerSettings {
    /** 1 = PIN, 2 = pattern. */
    public int mode;
    public String password;
    public String pattern;
    public boolean tactileFeedback;
    public boolean switchButtons;

    public LockerSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LockerPrefs.FILE_NAME, Context.MODE_PRIVATE);
        mode = prefs.getInt("mode", 1);
        password = prefs.getString("password", "");
        pattern = prefs.getString("pattern", "");
        tactileFeedback = prefs.getBoolean("tactileFeedback", false);
        switchButtons = prefs.getBoolean("switchButtons", false);
    }
}
