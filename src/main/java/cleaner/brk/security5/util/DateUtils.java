/*
 * Calendar fields here use the device's default time zone. Fixed numeric formats use Locale.US so
 * digits stay stable, while weekday and month names go through formatTimeWithStyle with the app's
 * locale from appLocale. Each call builds a new SimpleDateFormat.
 */
package cleaner.brk.security5.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import cleaner.brk.security5.app.ApplicationEx;

public class DateUtils {
    /** True when millis falls on the current local calendar day. */
    public static boolean isToday(long millis) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        // Year and day-of-year must both match; day-of-year alone would also match the same date
        // in another year.
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    public static int getTodayDayInYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /** Millis of today's local midnight. */
    public static long getTodayZeroTime() {
        Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY (0-23) is set rather than HOUR, which would keep the AM/PM field and give
        // noon in the afternoon.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String getDateStringForToday() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String getTimeString(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    public static String formatTimeWithStyle(long millis, String pattern) {
        return new SimpleDateFormat(pattern, appLocale()).format(new Date(millis));
    }

    /** Today's weekday name in the app's language. */
    public static String getWeekString() {
        return formatTimeWithStyle(System.currentTimeMillis(), "EEEE");
    }

    /** This month's name in the app's language. */
    public static String getMonthString() {
        return formatTimeWithStyle(System.currentTimeMillis(), "MMMM");
    }

    public static int getDayInMonth(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /** Splits a duration in millis into {hours, minutes}. */
    public static long[] getHoursAndMinutes(long millis) {
        // A negative duration counts as zero and leftover seconds are dropped: 5,430,000 ms is 90
        // minutes, giving {1, 30}.
        long minutes = Math.max(0, millis) / 60000;
        return new long[] {minutes / 60, minutes % 60};
    }

    private static Locale appLocale() {
        // The first locale of the application's resources, which LocaleManager.updateLocaleIfNeed
        // may have changed; getLocales needs API 24.
        return ApplicationEx.getInstance().getResources().getConfiguration().getLocales().get(0);
    }
}
