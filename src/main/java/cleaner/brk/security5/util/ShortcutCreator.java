/*
 * Asks the launcher to add a home-screen shortcut that opens one of this app's own activities. It
 * does this by sending the INSTALL_SHORTCUT broadcast with a name, an icon and a launch intent.
 */
package cleaner.brk.security5.util;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.manager.AppPrefs;

public class ShortcutCreator {
    public static void createShortcut(String name, String className, int iconResId, String parentType) {
        // The flag is stored first, so it reads true even if the icon cast below throws and no
        // broadcast is sent.
        AppPrefs.setBoolean("shortcut_create", true);
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // "duplicate" set to false asks the launcher not to add a second shortcut with the same
        // name.
        intent.putExtra("duplicate", false);
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setComponent(new ComponentName(ApplicationEx.getInstance().getPackageName(), className));
        if (!StringUtils.isEmpty(parentType)) {
            launchIntent.putExtra("parent_type", parentType);
        }
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        // The drawable for iconResId must be a BitmapDrawable, or the cast throws before the
        // broadcast is sent.
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable) ResourceUtils.getDrawable(iconResId)).getBitmap());
        ApplicationEx.getInstance().sendBroadcast(intent);
    }
}
