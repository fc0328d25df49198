// Stand-in for the Mars keep-alive daemon client. Plain stand-in: the two keep-alive processes are
// not rebuilt, so attaching does nothing.
package com.third.marsdaemon;

import android.content.Context;

public class DaemonClient {
    public DaemonClient(DaemonConfigurations configurations) {
    }

    public void onAttachBaseContext(Context base) {
        // The two keep-alive processes are not rebuilt.
    }
}
