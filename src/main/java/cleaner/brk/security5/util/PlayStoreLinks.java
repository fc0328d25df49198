/*
 * Builds a Google Play details-page Uri for a package name, or returns null when the name is null.
 */
package cleaner.brk.security5.util;

import android.net.Uri;

public class PlayStoreLinks
{
    public static Uri getGooglePlay(String packageName)
    {
        if (packageName == null) {
            return null;
        }
        return Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
    }
}
