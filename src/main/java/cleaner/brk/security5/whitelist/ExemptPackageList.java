package cleaner.brk.security5.whitelist;

/**
 * Preinstalled system apps that are not protected: PackageWhitelist leaves them out of the
 * system packages it protects, so they are treated like apps the user runs.
 */
public class ExemptPackageList {

    static final String[] packages = {
            "com.android.browser", "com.android.chrome", "com.android.email", "com.android.music",
            "com.google.android.youtube", "com.google.android.apps.maps", "com.google.android.gm",
            "com.google.android.apps.photos", "com.google.android.videos", "com.google.android.music",
    };
}
