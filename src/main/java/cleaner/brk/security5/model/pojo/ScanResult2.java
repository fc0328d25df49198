package cleaner.brk.security5.model.pojo;

import cleaner.brk.security5.scan.ScanActionTask.ScanActionType;

import java.io.Serializable;

public class ScanResult2 implements Serializable {
    public ScanActionType problemInfo;
    public int problemType;
    public String message;
    public boolean safe = true;
    public Object payload;

    public long timestamp;

    /**
     * A result counts as a problem only after safe is set to false; new results start safe.
     */
    public boolean hasProblem() {
        return !safe;
    }
}
