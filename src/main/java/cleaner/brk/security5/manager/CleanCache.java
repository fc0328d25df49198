/*
 * Builds the list of apps that memory cleaning may close. Each app whose running pid matches the
 * pid cached in AppPrefs under its name is dropped. The static set of ignored items is shared by
 * every user of the class.
 */
package cleaner.brk.security5.manager;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.pojo.ItemState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CleanCache implements ApplicationEx.AppCloseListener {
    private static CleanCache instance = null;
    public static Set<ItemState> ignoredItems = new HashSet<ItemState>();
    private List<ItemState> cleanList;
    private ApplicationEx app;

    public CleanCache() {
        app = ApplicationEx.getInstance();
    }

    public static CleanCache getInstance() {
        if (instance == null) {
            synchronized (CleanCache.class) {
                if (instance == null) {
                    instance = new CleanCache();
                }
            }
        }
        return instance;
    }

    public List<ItemState> getCleanList() {
        // Each call runs a new scan. The result replaces the cached field and is returned as is,
        // not copied.
        cleanList = MemoryCleanManager.getInstance().getCanCleanList(true, true);
        // Walks backward so that a removal does not shift an element that has not been checked
        // yet.
        for (int i = cleanList.size() - 1; i >= 0; i--) {
            ItemState istate = cleanList.get(i);
            // An item is dropped when its cached pid equals its current pid.
            if(AppPrefs.appInfoCache.containsKey(istate.name)&& AppPrefs.appInfoCache.get(istate.name).pid==istate.pid) {
                cleanList.remove(istate);
            }
        }
        return cleanList;
    }

    @Override
    public void onAppClose() {
    }
}
