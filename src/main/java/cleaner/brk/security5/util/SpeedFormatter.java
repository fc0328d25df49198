/*
 * Converts byte counts and durations into bytes-per-second speeds and formats them as text ending
 * in "/s". FileSizeFormatter produces the size part, and ApplicationEx's application context
 * supplies resources.
 */
package cleaner.brk.security5.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cleaner.brk.security5.app.ApplicationEx;

public class SpeedFormatter {
    /**
     * Scales bytes per millisecond up to bytes per second: 5000 bytes in 2000 ms gives 2500. A
     * zero duration gives 0 instead of dividing by zero.
     */
    public static long bytesPerSecondSpeed(long bytes, long millis) {
        return millis != 0 ? (bytes * 1000) / millis : 0;
    }

    public static String speedToString(long speed) {
        return FileSizeFormatter.formatFileSize(ApplicationEx.getInstance().getApplicationContext(), speed, "0B") + "/s";
    }

    public static String speedToStringCeil(long speed) {
        return FileSizeFormatter.formatSizeByteNoPoint(ApplicationEx.getInstance().getApplicationContext(), speed, true) + "/s";
    }

    /**
     * Builds "<number> <unit>/s" from the two-part result of formatSizeByteToArray, with only the
     * unit part drawn in the color from colorRes.
     */
    public static SpannableStringBuilder speedToStringForColor(long speed, final int colorRes) {
        final Context applicationContext = ApplicationEx.getInstance().getApplicationContext();
        String[] parts = FileSizeFormatter.formatSizeByteToArray(applicationContext, speed, true);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        String unit = parts[1] + "/s";
        parts[1] = unit;
        SpannableString spannableString = new SpannableString(unit);
        // The span only colors the unit and removes its underline; onClick does nothing.
        spannableString.setSpan(new ClickableSpan() {
            public void onClick(View view) {
            }

            public void updateDrawState(TextPaint textPaint) {
                // The color is looked up from colorRes each time the span is drawn.
                textPaint.setColor(applicationContext.getResources().getColor(colorRes));
                textPaint.setUnderlineText(false);


            }
        }, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The space is appended with the number, so it falls outside the colored span.
        spannableStringBuilder.append(parts[0] + " ").append(spannableString);
        return spannableStringBuilder;
    }
}
