/*
 * Turns the active NetworkInfo from ConnectivityManager into the small integer codes declared
 * here, which NetworkTypeMap maps to labels. getNetWorkType sorts first by transport and, only for
 * mobile, by radio subtype into a generation. The isConnected checks share activeInfo, which gives
 * null when there is no ConnectivityManager or no active network.
 */
package cleaner.brk.security5.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cleaner.brk.security5.R;

public class NetworkUtils {
    /**
     * Codes 0 and 1 are public; codes 2 to 8 are visible only inside this package.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    static final int TYPE_2G = 2;
    static final int TYPE_3G = 3;
    static final int TYPE_4G = 4;
    static final int TYPE_5G = 5;
    static final int TYPE_MOBILE = 6;
    static final int TYPE_ETHERNET = 7;
    static final int TYPE_OTHER = 8;

    /** Code of the connected network (see NetworkTypeMap); 0 when info is null or not connected. */
    public static int getNetWorkType(NetworkInfo info) {
        // A network that exists but is still connecting or suspended also counts as none.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return TYPE_ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                // Only mobile breaks out to the subtype switch below; Wi-Fi, Ethernet and any
                // other transport have already returned.
                break;
            default:
                return TYPE_OTHER;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return TYPE_3G;
            // IWLAN is grouped with LTE and counted as 4G.
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return TYPE_4G;
            // NETWORK_TYPE_NR is defined from API 29.
            case TelephonyManager.NETWORK_TYPE_NR:
                return TYPE_5G;
            // Unknown or newer subtypes get the generic mobile code 6 rather than a generation.
            default:
                return TYPE_MOBILE;
        }
    }

    /**
     * context is unused; codes without a label, such as 0 or an unknown value, get the
     * disconnected string.
     */
    public static String getNetWorkTypeName(Context context, int type) {
        String name = NetworkTypeMap.typeNames.get(type);
        return name != null ? name : ResourceUtils.getString(R.string.network_disconnect);
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = activeInfo(context);
        // Needs both an established connection and the Wi-Fi transport, so a Wi-Fi network that is
        // still connecting gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
