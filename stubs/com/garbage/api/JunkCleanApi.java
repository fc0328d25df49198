// Stand-in for the junk scan/clean SDK's entry point (com.garbage.api.JunkCleanApi): holds the
// whitelist of packages the scan never reports.
package com.garbage.api;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JunkCleanApi {
    private static JunkCleanApi instance;
    private final Context context;
    private volatile Set<String> whiteList = Collections.emptySet();

    private JunkCleanApi(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized JunkCleanApi getInstance(Context context) {
        if (instance == null) {
            instance = new JunkCleanApi(context);
        }
        return instance;
    }

    /** Creates the scan and clean managers. */
    public void doInitWork() {
        JunkScanManager.getInstance(context);
        JunkCleanManager.getInstance(context);
    }

    public void setWhiteList(List<String> packages) {
        whiteList = packages == null ? Collections.emptySet() : new HashSet<String>(packages);
    }

    boolean isWhiteListed(String packageName) {
        return whiteList.contains(packageName);
    }

    /** The stand-in holds no open resources between scans. */
    public void close() {
    }
}
