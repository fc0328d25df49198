package cleaner.brk.security5.util;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

import cleaner.brk.security5.app.ApplicationEx;

/**
 * Byte sizes in the system's localized units (android.text.format.Formatter), and locale-aware
 * integers.
 */
public class FileSizeFormatter {

    /** precise: up to two decimals as in Formatter.formatFileSize; otherwise the short form. */
    public static String formatFileSize(Context context, long bytes, boolean precise) {
        return precise ? Formatter.formatFileSize(context, bytes) : Formatter.formatShortFileSize(context, bytes);
    }

    /** As above, but zeroText for sizes of 0 or less. */
    public static String formatFileSize(Context context, long bytes, boolean precise, String zeroText) {
        return bytes <= 0 ? zeroText : formatFileSize(context, bytes, precise);
    }

    public static String formatFileSize(Context context, long bytes, String zeroText) {
        return formatFileSize(context, bytes, true, zeroText);
    }

    /** {number, unit}, e.g. {"1.5", "MB"}. */
    public static String[] formatSizeByteToArray(Context context, long bytes, boolean precise) {
        String text = formatFileSize(context, Math.max(0, bytes), precise);
        int first = -1;
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        if (first < 0) {
            return new String[] {"0", text.trim()};
        }
        String unit = (text.substring(0, first) + text.substring(last + 1)).replace('\u00a0', ' ').trim();
        return new String[] {text.substring(first, last + 1), unit};
    }

    /** Whole number rounded up in the unit Formatter would pick, e.g. "2 MB" for 1.2 MB. */
    public static String formatSizeByteNoPoint(Context context, long bytes, boolean precise) {
        String[] parts = formatSizeByteToArray(context, bytes, precise);
        // Formatter (SI units) moves to the next unit once the value exceeds 900.
        double value = Math.max(0, bytes);
        while (value > 900) {
            value /= 1000;
        }
        return formatLocaleInteger((int) Math.ceil(value)) + " " + parts[1];
    }

    public static String formatLocaleInteger(int value) {
        return String.format(appLocale(), "%d", value);
    }

    private static Locale appLocale() {
        return ApplicationEx.getInstance().getResources().getConfiguration().getLocales().get(0);
    }
}
