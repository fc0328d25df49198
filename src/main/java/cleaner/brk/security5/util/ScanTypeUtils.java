package cleaner.brk.security5.util;

public class ScanTypeUtils {
    /** True when the scan-type bit mask contains flag, e.g. 36 (4|32) matches 4 and 32. */
    public static boolean typeMatch(int scanType, int flag) {
        return (scanType & flag) != 0;
    }
}
