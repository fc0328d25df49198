/*
 * Writes the BSSID of the access point to the debug log whenever a connectivity broadcast reports
 * a finished connection while the active network is Wi-Fi. Nothing is stored or posted.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.util.NetworkUtils;

/**
 * 网络改变广播接收器
 */

public class WifiConnectLogReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// The type comes from the currently active network, while the connected check below uses
		// the NetworkInfo carried in the broadcast, so both must agree before anything is logged.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		int netWorkType = NetworkUtils.getNetWorkType(activeNetInfo);

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo info = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			// 已连接且当前网络类型为 1 时
			if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED
			&& info.isConnected() && netWorkType == NetworkUtils.TYPE_WIFI) {
				// getConnectionInfo describes the current Wi-Fi link, which is why it is read only
				// after the Wi-Fi check has passed.
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				Logger.logDebug("wifi", "bssid: " + wifiInfo.getBSSID());
			}
		}
	}
}
