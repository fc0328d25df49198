/*
 * ActiveAndroid row in table update_data, with _id as its id column, that stores a JSON string
 * under a primaryKey value defaulting to primary_key.
 */
package cleaner.brk.security5.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(id = "_id", name = "update_data")
public class ServerConfigInfo extends Model {
    @Column(name = "primaryKey", notNull = true)
    public String primaryKey = "primary_key";
    @Column(name = "dataJson", notNull = true)
    public String dataJson;
}
