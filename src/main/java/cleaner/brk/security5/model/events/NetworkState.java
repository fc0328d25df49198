/*
 * Bundles a connection type string, an SSID, an integer network type and an Android NetworkInfo,
 * all set by the constructor and read back through getters, with no setters.
 */
package cleaner.brk.security5.model.events;

import android.net.NetworkInfo;

public class NetworkState {

    /**
     * 记录当前网络的类型
     */
    int networkType;

    String connectType;

    String ssid;

    NetworkInfo info;

    /**
     * The argument order differs from the field order, since networkType comes third after the two
     * strings.
     */
    public NetworkState(String connectType, String ssid, int networkType, NetworkInfo info){
        this.connectType = connectType;
        this.ssid = ssid;
        this.networkType = networkType;
        this.info = info;
    }

    public String getNetworkConnectType(){
        return connectType;
    }

    public NetworkInfo getInfo(){
        return info;
    }

    public int getNetworkType(){
        return networkType;
    }

    public String getSsid(){
        return ssid;
    }
}
