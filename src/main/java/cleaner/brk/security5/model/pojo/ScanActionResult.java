/*
 * Serializable outcome of one scan action. A result counts as a problem exactly when safe is
 * false, and safe starts true.
 */
package cleaner.brk.security5.model.pojo;

import cleaner.brk.security5.scan.ScanActionTask.ScanActionType;

import java.io.Serializable;

public class ScanActionResult implements Serializable {
    public ScanActionType actionType;
    public int state;
    public String message;
    public boolean safe = true;
    public Object payload;

    public long minDurationMillis;

    public boolean hasProblem() {
        return !safe;
    }
}
