/*
 * ActiveAndroid row in table illegal_access that pairs a non-null package name with a long
 * timestamp.
 */
package cleaner.brk.security5.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "illegal_access")
public class IllegalAccessInfo extends Model {

    @Column(name = "packageName", notNull = true)
    public String packageName;

    @Column(name = "timeStamp")
    public long timeStamp;
}
