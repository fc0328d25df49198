// Stand-in for the keep-alive daemon's RemoteRunReceiver. Plain receiver: the keep-alive processes are not
// rebuilt, so a broadcast needs no action.
package thirdparty.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteRunReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
