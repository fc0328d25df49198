/*
 * Holds one app's received and sent byte counts under a name; TrafficSnapshot collects these as
 * per-app samples.
 */
package cleaner.brk.security5.model.pojo;

public class AppTraffic {

    /**
     * App name
     */
    public String name;
    /**
     * Received bytes
     */
    public long rxBytes;
    /**
     * Sent bytes
     */

    public long txBytes;

    public AppTraffic(String name, long rxBytes, long txBytes) {
        this.name = name;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }
}
