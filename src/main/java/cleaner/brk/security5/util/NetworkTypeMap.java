/*
 * A static table from the codes of NetworkUtils to fixed English labels, filled once when the
 * class loads and read by NetworkUtils.getNetWorkTypeName.
 */
package cleaner.brk.security5.util;

import java.util.HashMap;
import java.util.Map;

/** Display names of the codes returned by NetworkUtils.getNetWorkType (0, no network, has none). */
public class NetworkTypeMap {
    /**
     * TYPE_NONE has no entry, so a lookup for 0 gives null and the caller shows its own text.
     */
    public static final Map<Integer, String> typeNames = new HashMap<Integer, String>();

    static {
        typeNames.put(NetworkUtils.TYPE_WIFI, "Wi-Fi");
        typeNames.put(NetworkUtils.TYPE_2G, "2G");
        typeNames.put(NetworkUtils.TYPE_3G, "3G");
        typeNames.put(NetworkUtils.TYPE_4G, "4G");
        typeNames.put(NetworkUtils.TYPE_5G, "5G");
        typeNames.put(NetworkUtils.TYPE_MOBILE, "Mobile");
        typeNames.put(NetworkUtils.TYPE_ETHERNET, "Ethernet");
        typeNames.put(NetworkUtils.TYPE_OTHER, "Other");
    }
}
