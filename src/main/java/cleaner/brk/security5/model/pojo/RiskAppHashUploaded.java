package cleaner.brk.security5.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Storing hash codes of risk apps that already have been uploaded.
 */
@Table(name = "riskapp_hashcode_uplaoded")
public class RiskAppHashUploaded extends Model {
    /**
     * Declared NOT NULL, so a row without a hash cannot be inserted.
     */
    @Column(name = "appHashcode", notNull = true)
    public String appHashcode;
}
