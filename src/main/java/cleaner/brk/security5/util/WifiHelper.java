/*
 * Gathers Wi-Fi facts for network checks: the current access point's identifiers, whether the
 * DHCP-provided DNS server falls in one of a few listed address ranges, the connected network's
 * encryption read from scan results, and whether HTTPS requests to well-known sites fail with TLS
 * errors. The constructor keeps the WifiManager and a snapshot of the connection info. getBSSID
 * reads that snapshot, while getSSID, checkDns and getEncryptionType query the manager again on
 * each call. Several methods sleep or make network calls, so they block the caller.
 */
package cleaner.brk.security5.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WifiHelper {
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private Context context;

	public WifiHelper(Context context) {
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();
		this.context = context;
	}

	public String getBSSID() {
		// Uses the connection info captured in the constructor, so it reports the access point
		// connected at construction time. A missing snapshot returns the literal text "NULL".
		if (wifiInfo == null)
			return "NULL";
		return wifiInfo.getBSSID();
	}
	
	public String getSSID() {
			WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
			return wifiinfo.getSSID();
	}


	public static byte[] ipToBytes(String ip) {
		byte b[] = new byte[4];
		try {
			String s[] = ip.split("\\.");
	        b[0] = (byte) (Integer.parseInt(s[0]) & 0xFF);
	        b[1] = (byte) (Integer.parseInt(s[1]) & 0xFF);
	        b[2] = (byte) (Integer.parseInt(s[2]) & 0xFF);
	        b[3] = (byte) (Integer.parseInt(s[3]) & 0xFF);
	        return b;
		} catch (Exception e) {
			throw new IllegalArgumentException(ip + " is invalid IP");
		}
	}
    
    // big-endian: bytes[0] is the most significant byte
    public static int bytesToInt(byte[] bytes) {
        // Each mask removes the sign extension of a negative byte. Example: {85, -1, 112, 0} gives
        // 0x55FF7000, since -1 shifted left by 16 is masked down to 0x00FF0000.
        return  (bytes[3] << 0) & 0x000000FF|
                (bytes[2] << 8) & 0x0000FF00|
                (bytes[1] << 16) & 0x00FF0000|
                (bytes[0] << 24) & 0xFF000000;
    }

	public boolean checkArp() {
		SystemClock.sleep(500);
		return false;
	}
    
    public boolean checkDns() {
    	// short list of dns ip
    	DhcpInfo info = wifiManager.getDhcpInfo();
    	if (info != null) {
    		// The DNS address is byte-reversed so its first octet becomes the most significant
    		// byte, matching the order that bytesToInt produces.
    		int dns1 = Integer.reverseBytes(info.dns1);
    		String[][] maliciousDnsMap = {
                {"85.255.112.0","85.255.127.255",},
                {"67.210.0.0","67.210.15.255",},
                {"93.188.160.0","93.188.167.255",},
                {"77.67.83.0","77.67.83.255",},
                {"213.109.64.0","213.109.79.255",},
                {"64.28.176.0","64.28.191.255",},
    		};

    		for (int i = 0; i < maliciousDnsMap.length; ++i) {
                int beginIP = bytesToInt(ipToBytes(maliciousDnsMap[i][0]));
                int endIP = bytesToInt(ipToBytes(maliciousDnsMap[i][1]));
                // Returns false when the DNS address lies strictly between a range's start and
                // end. It returns true otherwise, including when no DHCP info is available.
                if (beginIP < dns1 && dns1 < endIP) {
                    return false;
                }
    		}
    	}
		return true;
    }
    
    public int getEncryptionType() {
    	int type = 0;
    	// @return the detected wifi encryption type. -1 means unknown.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            String bssid = wifiInfo.getBSSID();
    
            String wifiCaps=null;
            int i=0;
            // Polls scan results up to 10 times, 500 ms apart, until the connected BSSID appears.
            // That is about five seconds before giving up with -1.
            while(true) {
                List<ScanResult> scanResults = null;
                try{
                	scanResults = wifiManager.getScanResults();
                }catch(Exception ignored){
                	type = -1;
                	break;
                }
                if (scanResults == null) {
                    return -1;
                }
                for (int j= 0; j<scanResults.size(); ++j) {
                    ScanResult result = scanResults.get(j);
                    if (result.BSSID.equals(bssid)) {
                        wifiCaps = result.capabilities;
                        break;
                    }
                }
                
    
                if (wifiCaps != null) {
                    // WPA2 must be tested before WPA, because "WPA2" also contains "WPA". A
                    // matched network with none of the three stays 0.
                    if (wifiCaps.contains("WPA2")) {
                        type = 3;
                    } else if (wifiCaps.contains("WPA")) {
                        type = 2;
                    } else if (wifiCaps.contains("WEP")) {
                        type = 1;
                    }
                    break;
                }
                SystemClock.sleep(500);
                ++i;
                if( i >= 10 ) {
                	type = -1;
                	break;
                }
            }
        } else {
            type = -1;
        }
        return type;
   }

	public boolean checkHttpsHook() {
		String[] testHttpsHost ={
				"https://www.yahoo.com",
				"https://www.wikipedia.org/",
				"https://www.amazon.com",

		};

		boolean isWifiHooked = false;
		OkHttpClient.Builder builder=new OkHttpClient.Builder();
		builder.readTimeout(3, TimeUnit.SECONDS);
		builder.connectTimeout(2, TimeUnit.SECONDS);
		builder.writeTimeout(3, TimeUnit.SECONDS);
		OkHttpClient client = builder.build();

		// Hosts are tried in order. A response that takes over 3000 ms stops the loop with false,
		// and a fast success moves on to the next host.
		for(int i = 0; i < testHttpsHost.length; ++i){

			Request request = new Request.Builder().url(testHttpsHost[i]).build();
			long beginTs = System.currentTimeMillis();
			try {
				Response response = client.newCall(request).execute();
				response.body().close();
				if((System.currentTimeMillis() - beginTs) > 3000 ){
					isWifiHooked = false;
					break;
				}
			}catch(Exception e){
				// On the last host, the result is whether the failure was an SSLException. On
				// earlier hosts, an SSLException stops with true and any other error moves on.
				if( i == testHttpsHost.length - 1 ) {
					return (e instanceof SSLException);
				}
				if( e instanceof SSLException ){
					isWifiHooked = true;
					break;
				}
			}
		}
		return isWifiHooked;
	}

	public static String convertValidString(String sid) {
		// Quotes are removed so a quoted SSID compares as plain text. The platform's "<unknown
		// ssid>" marker and the listed placeholders become empty.
		if (TextUtils.isEmpty(sid))
			return "";
		String sidValue = sid.replace("\"", "");
		if (sidValue.equals("<unknown ssid>") || sidValue.equals("0x") || sidValue.equals("0x16")) {
			sidValue = "";
		}
		return sidValue;
	}
}
