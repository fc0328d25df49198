package cleaner.brk.security5.model.pojo;

import java.io.Serializable;

public class ItemState implements Serializable {
    public String name;
    /**
     * New items start selected; pid and memorySize start at zero.
     */
    public boolean selected = true;
    public int pid;
    public long memorySize;
}
