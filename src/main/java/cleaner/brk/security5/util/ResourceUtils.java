/*
 * Static lookups of strings, colours, drawables, the default app icon and a bundled font, each
 * resolved through the application singleton so callers need no Context of their own.
 */
package cleaner.brk.security5.util;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import cleaner.brk.security5.app.ApplicationEx;

/** Resource lookups through the application context. */
public class ResourceUtils {
    public static String getString(int resId) {
        return ApplicationEx.getInstance().getResources().getString(resId);
    }

    public static int getColor(int colorRes) {
        return ApplicationEx.getInstance().getColor(colorRes);
    }

    public static Drawable getDrawable(int resId) {
        return ApplicationEx.getInstance().getDrawable(resId);
    }

    /** The system's default app icon. */
    public static Drawable getDefaultIcon() {
        return ApplicationEx.getInstance().getPackageManager().getDefaultActivityIcon();
    }

    public static Typeface getFontProductSansRegular() {
        // Each call reads the font file from the assets again and builds a new Typeface.
        return Typeface.createFromAsset(ApplicationEx.getInstance().getAssets(), "fonts/ProductSans-Regular.ttf");
    }
}
