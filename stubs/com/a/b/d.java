// Stand-in for the battery-stats SDK manager (com.a.b.d). Plain stand-in: init sets nothing
// up.
package com.a.b;

import android.content.Context;

import java.util.List;

public class d {
    private static d instance;

    private d() {
    }

    public static synchronized d getInstance(Context context) {
        if (instance == null) {
            instance = new d();
        }
        return instance;
    }

    public void init(List<String> whitelist, List<String> protectedPackages, e callback) {
        // Nothing to set up: the SDK's own battery protection is not rebuilt.
    }
}
