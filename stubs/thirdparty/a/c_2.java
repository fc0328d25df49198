// Stand-in for the launcher badge helper (thirdparty.a.c_2). Plain stand-in: no launcher badge
// API is reached; the count is stored in SharedPreferences "badge", key "count", so it can be observed.
package thirdparty.a;

import android.content.Context;

public class c_2 {
    public static boolean applyCount(Context context, int count) {
        context.getSharedPreferences("badge", Context.MODE_PRIVATE).edit().putInt("count", count).apply();
        return true;
    }
}
