/*
 * ActiveAndroid row in table checked_wifi that records a network by SSID and BSSID; neither column
 * accepts null.
 */
package cleaner.brk.security5.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "checked_wifi")
public class CheckedWifi extends Model  {

    @Column(name = "ssid", notNull = true)
    public String ssid;
    @Column(name = "bssid", notNull = true)
    public String bssid;
}
