/*
 * Groups a scan type code, a list of f entries and an a_2 object; the constructor replaces the
 * default empty list with its argument, even a null one.
 */
package cleaner.brk.security5.model.events;

import com.c.a.a.a_2;
import com.c.a.b.f;

import java.util.ArrayList;
import java.util.List;

public class ScanFinishedEvent {
    public int scanType;
    public List<f> packages = new ArrayList<>();
    public a_2 scanner;

    public ScanFinishedEvent(int scanType, List<f> packages,a_2 scanner) {
        this.scanType = scanType;
        this.packages = packages;
        this.scanner = scanner;
    }
}
