// Stand-in for the junk scan/clean SDK's cleaner (com.garbage.api.JunkCleanManager): deletes a
// scanned item's files, or kills the selected apps' background processes for the memory item.
package com.garbage.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class JunkCleanManager {
    private static JunkCleanManager instance;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger pending = new AtomicInteger();

    private JunkCleanManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized JunkCleanManager getInstance(Context context) {
        if (instance == null) {
            instance = new JunkCleanManager(context);
        }
        return instance;
    }

    boolean isBusy() {
        return pending.get() > 0;
    }

    /**
     * Cleans one node on a background thread, then reports each deleted path (the package name for
     * killed apps) and the end on the main thread. removeFromCache also drops what was cleaned
     * from the scan manager's kept result.
     */
    public void doJunkClean(final ItemNode<JunkListModel> node, final int version, final boolean removeFromCache,
                            final JunkCleanListener listener) {
        final JunkListModel model = node.getContent();
        final List<JunkRunningAppInfo> selected = new ArrayList<JunkRunningAppInfo>();
        if (model.memoryJunkList != null) {
            for (JunkRunningAppInfo info : model.memoryJunkList) {
                if (info.hasSelect) {
                    selected.add(info);
                }
            }
        }
        final List<String> paths = new ArrayList<String>(model.paths);
        pending.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<JunkRunningAppInfo> killed = new ArrayList<JunkRunningAppInfo>();
                try {
                    if (model.memoryJunkList != null) {
                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        for (JunkRunningAppInfo info : selected) {
                            try {
                                am.killBackgroundProcesses(info.packageName);
                            } catch (SecurityException e) {
                                continue;
                            }
                            killed.add(info);
                            reportPath(version, info.packageName, listener);
                        }
                    } else {
                        for (String path : paths) {
                            // a cache folder itself stays, only its content goes
                            delete(new File(path), model.mJunkType != JunkListModel.TYPE_CACHE);
                            reportPath(version, path, listener);
                        }
                    }
                } finally {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (removeFromCache) {
                                JunkScanManager.getInstance(context).removeCleaned(node, killed);
                            }
                            pending.decrementAndGet();
                            listener.onJunkCleanItemEnd(version);
                        }
                    });
                }
            }
        });
    }

    private void reportPath(final int version, final String path, final JunkCleanListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onJunkDeletePath(version, path);
            }
        });
    }

    private static void delete(File file, boolean self) {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child, true);
                }
            }
        }
        if (self) {
            file.delete();
        }
    }
}
