/*
 * Applies one shared Typeface to a single TextView, or to TextViews found by id under a root view.
 * The face is looked up in a table by type id, and when the id has no entry an error is logged and
 * nothing is applied.
 */
package cleaner.brk.security5.manager;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.util.ResourceUtils;

/**
 * Sets typefaces from a static table keyed by type id. Only TYPE_REGULAR has an entry.
 */
public class FontHelper {

    private static final int TYPE_REGULAR = 1;
    /**
     * Built once when the class loads. Any type other than 1 gets null from get() and takes the
     * logging branch.
     */
    private static final SparseArray<Typeface> fontTypefaces = new SparseArray<Typeface>() {
        {
            put(TYPE_REGULAR, ResourceUtils.getFontProductSansRegular());
        }
    };

    public static void setFontType(TextView tv) {
        setFontType(tv, TYPE_REGULAR);
    }

    public static void setFontType(TextView tv, int type) {
        // A null view is ignored without any logging.
        if (tv != null) {
            Typeface font = fontTypefaces.get(type);
            if (font == null) {
                Logger.error(new Exception("unsupported font type"));
            } else {
                tv.setTypeface(font);
            }

        }
    }

    public static void setFontTypeForIds(View rootView, int[] ids) {
        setFontTypeForIds(rootView, ids, TYPE_REGULAR);
    }

    /**
     * Each id in ids is looked up under rootView and cast to TextView, so every id has to name a
     * TextView inside that view.
     */
    public static void setFontTypeForIds(View rootView, int[] ids, int type) {
        if (rootView != null) {
            Typeface font = fontTypefaces.get(type);
            if (font == null) {
                Logger.error(new Exception("unsupported font type"));
            } else {
                for (int id : ids) {
                    TextView tv = (TextView) rootView.findViewById(id);
                    tv.setTypeface(font);
                }
            }
        }
    }
}
