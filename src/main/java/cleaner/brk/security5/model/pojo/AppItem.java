package cleaner.brk.security5.model.pojo;

import android.graphics.drawable.Drawable;

/**
 * @description: AppItem contains properties of an application
 */
public class AppItem {
    
    /**
     * Plain holder; fields start at Java defaults until a caller sets them.
     */
    public int uid;
    
    public String appName;
    
    public String versionName;
    
    public int versionCode;
    
    public long installTime;
    
    public Drawable icon;
}
