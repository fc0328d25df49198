/*
 * Holds one named entry's download and upload speeds plus a flag. The copy constructor carries
 * over all four fields, so a copy can be flagged or changed without touching its template.
 */
package cleaner.brk.security5.model.pojo;

import java.io.Serializable;

/**
 * @Description: Basic entry type
 */
public class AppSpeed implements Serializable {
    public String name;
    public long downloadSpeed;
    public long uploadSpeed;

    public boolean flagged;

    public AppSpeed(String _name, long _downloadSpeed, long _uploadSpeed) {
        this.name = _name;
        this.downloadSpeed = _downloadSpeed;
        this.uploadSpeed = _uploadSpeed;
        // New entries always start unflagged.
        this.flagged = false;
    }

    public AppSpeed(AppSpeed template) {
        this.name = template.name;
        this.downloadSpeed = template.downloadSpeed;
        this.uploadSpeed = template.uploadSpeed;
        this.flagged = template.flagged;
    }
}
