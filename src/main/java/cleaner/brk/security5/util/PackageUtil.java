package cleaner.brk.security5.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cleaner.brk.security5.app.ApplicationEx;

/** Labels, icons and state of installed packages, and the system screens for a package. */
public class PackageUtil {
    private static final Map<String, Drawable> iconCache = new ConcurrentHashMap<String, Drawable>();

    private static PackageManager pm() {
        return ApplicationEx.getInstance().getPackageManager();
    }

    private static ApplicationInfo appInfo(String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            return pm().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The app's label, or the package name when it is not installed. */
    public static String getNameByPackage(String packageName) {
        return getNameByPackage(packageName, packageName);
    }

    /** The app's label; when not installed, the package name if useFallback, else "". */
    public static String getNameByPackage(String packageName, boolean useFallback) {
        return getNameByPackage(packageName, useFallback ? packageName : "");
    }

    public static String getNameByPackage(String packageName, String fallback) {
        ApplicationInfo info = appInfo(packageName);
        return info == null ? fallback : pm().getApplicationLabel(info).toString();
    }

    /** The app's icon, or the system's default icon when it is not installed. */
    public static Drawable getPackageIcon(String packageName) {
        return getPackageIcon(packageName, true);
    }

    /** The app's icon; when not installed, the default icon if useDefault, else null. */
    public static Drawable getPackageIcon(String packageName, boolean useDefault) {
        Drawable icon = packageName == null ? null : iconCache.get(packageName);
        if (icon == null) {
            ApplicationInfo info = appInfo(packageName);
            if (info == null) {
                return useDefault ? ResourceUtils.getDefaultIcon() : null;
            }
            icon = pm().getApplicationIcon(info);
            iconCache.put(packageName, icon);
        }
        // Each caller gets its own instance, so views do not share bounds and callbacks.
        Drawable.ConstantState state = icon.getConstantState();
        return state != null ? state.newDrawable(ApplicationEx.getInstance().getResources()) : icon;
    }

    public static Bitmap getPackageBitmapIcon(String packageName) {
        Drawable icon = getPackageIcon(packageName, true);
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : ScreenUtils.dp2Px(48);
        int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : ScreenUtils.dp2Px(48);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void releaseIconCache() {
        iconCache.clear();
    }

    public static boolean isSystemApp(String packageName) {
        ApplicationInfo info = appInfo(packageName);
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** True when the app is in the stopped state (force-stopped or never launched). */
    public static boolean isPackageStopped(String packageName) {
        ApplicationInfo info = appInfo(packageName);
        return info != null && (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    public static boolean isAppInstalled(String packageName) {
        return appInfo(packageName) != null;
    }

    public static void showInstalledAppDetails(String packageName) {
        start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
    }

    public static void showUninstallActivity(String packageName) {
        start(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    private static void start(Intent intent) {
        Context context = ApplicationEx.getInstance();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
