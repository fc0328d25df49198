/*
 * Null-safe checks: emptiness, and an email test that trims before matching the platform email
 * pattern.
 */
package cleaner.brk.security5.util;

import android.util.Patterns;

public class StringUtils {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
    }
}
