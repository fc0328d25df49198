/*
 * Lists running apps that may be cleaned and stops the chosen ones. getCanCleanList takes the
 * running list from ProcessMonitor, folds process names like pkg:remote to their package, and
 * drops packages that are whitelisted, repeated or, on request, missing a label. doMemoryClean
 * then calls ActivityManager.restartPackage for each chosen item on a worker thread and replays
 * progress to a listener on the UI thread, spacing the events one interval apart. The
 * AppCloseListener hook here does nothing.
 */
package cleaner.brk.security5.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.whitelist.PackageWhitelist;
import cleaner.brk.security5.model.pojo.ItemState;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ProcessMonitor;
import cleaner.brk.security5.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MemoryCleanManager implements ApplicationEx.AppCloseListener {

    private static MemoryCleanManager instance = null;
    private ApplicationEx context;

    private MemoryCleanManager() {
        this.context = ApplicationEx.getInstance();
    }

    public static MemoryCleanManager getInstance() {
        if (instance == null) {
            synchronized (MemoryCleanManager.class) {
                if (instance == null) {
                    instance = new MemoryCleanManager();
                }
            }
        }
        return instance;
    }

    /**
     * A package counts as cleanable only when both an icon and a non-empty display name can be
     * found for it.
     */
    private boolean isCleanablePackage(String packageName) {
        Drawable icon = PackageUtil.getPackageIcon(packageName, false);
        return icon != null && !StringUtils.isEmpty(PackageUtil.getNameByPackage(packageName, false));
    }

    /**
     * notClean keeps whitelisted packages out of the result, and labelFilter also removes packages
     * with no icon or name. The list is walked from the end, so remove(i) never shifts entries
     * that are still to be visited. When two processes share a package, the one nearer the end
     * survives. For [a, a:push], the loop first sees a:push, renames it to a and keeps it, then
     * drops the plain a.
     */
    public ArrayList<ItemState> getCanCleanList(boolean notClean, boolean labelFilter) {
        ArrayList<ItemState> result = ProcessMonitor.getRunningAppList(true);

        // When notClean is false, an empty list is used, so no package counts as protected.
        List<String> protectedList = notClean ? PackageWhitelist.protectedPackages
                : new ArrayList<String>();

        Set<String> seenPackages = new HashSet<String>();
        String packageName;
        for (int i = result.size() - 1; i >= 0; i--) {
            ItemState itemState = result.get(i);
            packageName = itemState.name;
            if (packageName.contains(":")) {
                // Only the text before the first colon is kept, and the item's name is changed in
                // place, so callers also see the bare package name.
                packageName = packageName.split(":")[0];
                itemState.name = packageName;
            }

            if (protectedList.contains(packageName) || seenPackages.contains(packageName)
                    || (labelFilter && !isCleanablePackage(packageName))) {
                result.remove(i);
            } else {
                seenPackages.add(packageName);
            }
        }

        return result;
    }


    /**
     * Callbacks from doMemoryClean, all run on the UI thread. onCleanStart is posted first,
     * onClean is scheduled once per item with its name and memorySize, and onCleanFinish follows
     * the last item.
     */
    public interface MemoryCleanListener {
        void onCleanStart();

        void onClean(String item, long memory);

        void onCleanFinish();
    }

    /**
     * All restartPackage calls run back to back on the worker thread; only the listener events are
     * spread out. With an interval of 200 and three items, onClean fires at 0, 200 and 400 ms, and
     * onCleanFinish fires at 600 ms because count keeps rising after the loop. A null listener
     * simply skips every event.
     */
    public void doMemoryClean(final MemoryCleanListener listener, final ArrayList<ItemState> removed, final long interval) {
        // 放到工作线程中去执行杀后端进程的操作
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    TaskScheduler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onCleanStart();

                        }
                    });
                }
                final AtomicInteger count = new AtomicInteger(0);
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                for (final ItemState itemState : removed) {
                    am.restartPackage(itemState.name);
                    if (listener != null) {
                        TaskScheduler.scheduleTaskOnUiThread(interval * count.getAndIncrement(),
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        listener.onClean(itemState.name, itemState.memorySize);
                                    }
                                });
                    }
                }

                if (listener != null) {
                    TaskScheduler.scheduleTaskOnUiThread(interval * count.getAndIncrement(), new Runnable() {

                        @Override
                        public void run() {
                            listener.onCleanFinish();
                        }
                    });
                }
            }
        });

    }

    /**
     * Nothing to release: the constructor does not register this object as a listener.
     */
    @Override
    public void onAppClose() {

    }

}
