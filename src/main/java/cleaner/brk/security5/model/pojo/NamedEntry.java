package cleaner.brk.security5.model.pojo;

import java.io.Serializable;

/**
 * @Description: Basic entry type
 */
public class NamedEntry implements Serializable {
    public String name;
    public long timestamp;
    public long size;

    public boolean flagged;

    /**
     * A new entry always starts unflagged.
     */
    public NamedEntry(String _name, long _timestamp, long _size) {
        this.name = _name;
        this.timestamp = _timestamp;
        this.size = _size;
        this.flagged = false;
    }

    /**
     * Copy constructor; the copy includes the flagged state, unlike the other constructor.
     */
    public NamedEntry(NamedEntry template) {
        this.name = template.name;
        this.timestamp = template.timestamp;
        this.size = template.size;
        this.flagged = template.flagged;
    }
}
