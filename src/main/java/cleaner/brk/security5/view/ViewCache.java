/*
 * Caches child lookups per root: a SparseArray kept as a tag on the root maps ids to views, so
 * findViewById runs once per id and root.
 */
package cleaner.brk.security5.view;

import android.util.SparseArray;
import android.view.View;

public class ViewCache {
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View root, int id) {
        SparseArray<View> viewCaches = (SparseArray<View>) root.getTag(0x7F000000);

        if (null == viewCaches) {
            viewCaches = new SparseArray<>(5);
            root.setTag(0x7F000000, viewCaches);
        }
        View view = viewCaches.get(id);
        // A lookup that found nothing is stored as null and searched again on the next call.
        if (view == null) {
            view = root.findViewById(id);
            viewCaches.put(id, view);
        }
        return (T) view;
    }

}
