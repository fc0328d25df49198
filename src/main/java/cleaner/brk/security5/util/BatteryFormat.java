package cleaner.brk.security5.util;

import java.util.Locale;

public class BatteryFormat {
    /** Power in mW. */
    public static String powerFormat(double power) {
        return String.format(Locale.US, "%.1fmW", power);
    }

    /** Drain in percent of the battery per hour. */
    public static String drainFormat(double drain) {
        return String.format(Locale.US, "%.2f%%/h", drain);
    }

    /** percent is a fraction 0-1; one decimal. */
    public static String percentFormat(double percent) {
        return percentFormatPrecise(percent, 1);
    }

    /** percent is a fraction 0-1, e.g. (1.0, 0) gives "100%". */
    public static String percentFormatPrecise(double percent, int decimals) {
        return String.format(Locale.US, "%." + Math.max(0, decimals) + "f%%", percent * 100);
    }
}
