/*
 * Turns connectivity-change broadcasts into NetworkState events on the default EventBus. Every
 * call first reads the active network type and the current Wi-Fi SSID. The detailed state in the
 * broadcast's network info then picks which event is posted. Only the connected event carries the
 * SSID, type and network info; the others post TYPE_NONE with null fields.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cleaner.brk.security5.activity.NetworkStatusActivity;
import cleaner.brk.security5.model.events.NetworkState;
import cleaner.brk.security5.util.NetworkUtils;
import de.greenrobot.event.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // These lookups run before the action check, so the system-service calls happen for every
        // action the receiver gets.
        int type = NetworkUtils.getNetWorkType(networkInfo);
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String wifiSSID = NetworkStatusActivity.extractSSIDString(wifiInfo.getSSID());


        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo wifiNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                switch (wifiNetworkInfo.getDetailedState()) {
                    case CONNECTING:
                        EventBus.getDefault().post(new NetworkState("connecting", null, NetworkUtils.TYPE_NONE, null));
                        break;
                    case CONNECTED:
                        EventBus.getDefault().post(new NetworkState("connected", wifiSSID, type, wifiNetworkInfo));
                        break;
                    // Obtaining an address posts nothing, so subscribers keep the previous state
                    // until CONNECTED or another state arrives.
                    case OBTAINING_IPADDR:
                        break;
                    case SCANNING:
                        EventBus.getDefault().post(new NetworkState("scaning", null, NetworkUtils.TYPE_NONE, null));
                        break;
                    default:
                        // Every remaining state, for example DISCONNECTED, is reported with the
                        // label "default".
                        EventBus.getDefault().post(new NetworkState("default", null, NetworkUtils.TYPE_NONE, null));
                        break;
                }
        }
    }
}
