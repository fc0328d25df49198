package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.manager.AppPrefs;

import java.net.URLDecoder;

public class InstallRefererReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Any exception ends parsing silently. For example, a pair without "=" throws at
            // tmpItem[1], and pairs handled before it stay stored.
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                if (intent.hasExtra("referrer")) {
                    String tmp;
                    String source = "";
                    Logger.d("InstallRefererReceiver", "Install:" + intent.getStringExtra("referrer"));
                    // The whole referrer is decoded before splitting. "utm_source=a&channel=b"
                    // stores channel b plus the full decoded string, and source a is only logged.
                    tmp = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
                    for (String item : tmp.split("&")) {
                        String[] tmpItem = item.split("=");
                        if (tmpItem.length < 2) {
                            continue;
                        }
                        if (tmpItem[0].equals("utm_source")) {
                            source = tmpItem[1];
                        } else if (tmpItem[0].equals("channel")) {
                            AppPrefs.setString("channel", tmpItem[1]);
                            AppPrefs.setString("referrer", tmp);
                        } else if (tmpItem[0].equals("sub_ch")) {
                            AppPrefs.setString("sub_ch", tmpItem[1]);
                        }
                    }
                    Logger.d("InstallRefererReceiver", String.format("Install(%s)", source));
                }
            }
        } catch (Exception e) {
        }
    }
}
