/*
 * Starts the app's background services on any broadcast it is registered for, leaving the choice
 * of which services to start to ServiceStarter.startAllServiceIfNeed.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.manager.ServiceStarter;

public class BootServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceStarter.startAllServiceIfNeed(context);
    }
}
