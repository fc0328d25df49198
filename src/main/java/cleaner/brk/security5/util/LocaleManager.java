package cleaner.brk.security5.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.manager.AppPrefs;

/**
 * The app's language: the "lion_language" preference, "DEFAULT" meaning the system's language.
 */
public class LocaleManager {
    private static final String KEY = "lion_language";
    private static final String DEFAULT = "DEFAULT";
    private static final LocaleManager instance = new LocaleManager();

    public static LocaleManager get() {
        return instance;
    }

    /** The saved language code, or the system's language when none is chosen. */
    public String getLanguage() {
        String language = AppPrefs.getString(KEY, DEFAULT);
        return DEFAULT.equals(language) ? systemLanguage() : language;
    }

    public void saveLanguage(String code) {
        AppPrefs.setString(KEY, code);
    }

    /** Applies the saved language to the application's resources. */
    public void refreshLanguage() {
        updateLocaleIfNeed(ApplicationEx.getInstance());
    }

    /** Applies the saved language to the resources of context (e.g. a Service or the Application). */
    public static void updateLocaleIfNeed(Context context) {
        String language = AppPrefs.getString(KEY, DEFAULT);
        if (DEFAULT.equals(language)) {
            language = systemLanguage();
        }
        Resources resources = context.getResources();
        Configuration cfg = new Configuration(resources.getConfiguration());
        if (language.equals(cfg.getLocales().get(0).getLanguage())) {
            return;
        }
        cfg.setLocale(new Locale(language));
        resources.updateConfiguration(cfg, resources.getDisplayMetrics());
    }

    private static String systemLanguage() {
        return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }
}
