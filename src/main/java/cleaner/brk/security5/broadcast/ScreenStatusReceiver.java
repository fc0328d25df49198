/*
 * Logs every broadcast it receives. For screen on and screen off actions it posts a matching event
 * object on the default EventBus, so subscribers can react without registering their own
 * receivers.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.model.events.ScreenOnEvent;
import cleaner.brk.security5.model.events.ScreenOffEvent;
import de.greenrobot.event.EventBus;

public class ScreenStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("ScreenStatusChangeReceiver", "onreceive");
        String action = intent.getAction();
        // Screen on is posted as ScreenOnEvent and screen off as ScreenOffEvent. Other actions
        // are only logged.
        if(Intent.ACTION_SCREEN_ON.equals(action)){
            // 开屏
            EventBus.getDefault().post(new ScreenOnEvent());
        }else
            if(Intent.ACTION_SCREEN_OFF.equals(action)){
                // 锁屏
                EventBus.getDefault().post(new ScreenOffEvent());
            }
    }
}
