/*
 * Turns the close-system-dialogs broadcast into HomeKeyEvent posts on the default EventBus,
 * choosing the event by the broadcast's reason extra.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cleaner.brk.security5.model.events.HomeKeyEvent;

import de.greenrobot.event.EventBus;

/**
 * Watches the home key: a short press posts HomeKeyEvent(false), the recent-apps key or a long
 * press of home (assist) posts HomeKeyEvent(true).
 */
public class HomeWatcherReceiver extends BroadcastReceiver {
    private static final String KEY_REASON = "reason";

    /**
     * The receiver must be registered with this filter, which matches only that one action.
     */
    public static IntentFilter getHomeWatcherFilter() {
        return new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores any other action the receiver might be registered for.
        if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        // A missing or other reason posts nothing.
        String reason = intent.getStringExtra(KEY_REASON);
        if ("homekey".equals(reason)) {
            EventBus.getDefault().post(new HomeKeyEvent().setLongPress(false));
        } else if ("recentapps".equals(reason) || "assist".equals(reason)) {
            EventBus.getDefault().post(new HomeKeyEvent().setLongPress(true));
        }
    }
}
