package cleaner.brk.security5.model.pojo;

import java.io.Serializable;

public class ItemState implements Serializable {
    public String name;
    /**
     * New items start selected; count and time start at zero.
     */
    public boolean selected = true;
    public int count;
    public long time;
}
