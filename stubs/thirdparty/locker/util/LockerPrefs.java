// Stand-in for the app-locker library's preference store: SharedPreferences file "locker_settings",
// keyed by the string resources the callers pass.
package thirdparty.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LockerPrefs {
    static final String FILE_NAME = "locker_settings";

    private final Context context;
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public LockerPrefs(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when absent. */
    public String getString(int keyResId) {
        return prefs.getString(context.getString(keyResId), "");
    }

    public void put(int keyResId, long value) {
        editor().putLong(context.getString(keyResId), value);
    }

    public void putString(int keyResId, String value) {
        editor().putString(context.getString(keyResId), value);
    }

    /** Writes the pending puts asynchronously. */
    public void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }
}
