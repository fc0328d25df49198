/*
 * Reads the install-referrer broadcast, URL-decodes its referrer extra as UTF-8 and splits it into
 * key=value pairs. It stores channel, sub_ch and the full decoded referrer in AppPrefs and logs
 * utm_source. Everything runs inside one try block whose catch ignores every exception.
 */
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
            // pair[1], and pairs handled before it stay stored.
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                if (intent.hasExtra("referrer")) {
                    String referrer;
                    String source = "";
                    Logger.d("InstallRefererReceiver", "Install:" + intent.getStringExtra("referrer"));
                    referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
                    // Example: the decoded string "utm_source=ads&channel=c1&sub_ch=s2" stores
                    // channel c1, the whole string as referrer and sub_ch s2, and logs
                    // Install(ads). A repeated key overwrites the earlier value.
                    for (String item : referrer.split("&")) {
                        // A value containing '=' is cut at it, so "channel=a=b" stores only "a".
                        String[] pair = item.split("=");
                        if (pair.length < 2) {
                            continue;
                        }
                        if (pair[0].equals("utm_source")) {
                            source = pair[1];
                        } else if (pair[0].equals("channel")) {
                            AppPrefs.setString("channel", pair[1]);
                            // The full referrer is stored only when a channel pair is present.
                            AppPrefs.setString("referrer", referrer);
                        } else if (pair[0].equals("sub_ch")) {
                            AppPrefs.setString("sub_ch", pair[1]);
                        }
                    }
                    Logger.d("InstallRefererReceiver", String.format("Install(%s)", source));
                }
            }
        } catch (Exception e) {
        }
    }
}
