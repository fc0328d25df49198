// Stand-in for the battery-stats SDK callback (com.a.b.e) that the app hands to
// com.a.b.d.init.
package com.a.b;

import android.content.Context;

public interface e {
    boolean isBatteryProtectEnable();

    String getTopActivityWithoutCheckPermission(Context context);
}
