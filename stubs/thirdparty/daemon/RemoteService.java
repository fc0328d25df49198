// Stand-in for the keep-alive daemon's RemoteService. Plain service: it only exists so it can be started;
// the keep-alive processes are not rebuilt.
package thirdparty.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RemoteService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
