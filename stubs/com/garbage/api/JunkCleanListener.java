// Stand-in for the junk scan/clean SDK's clean callback (com.garbage.api.JunkCleanListener).
// Called on the main thread.
package com.garbage.api;

public interface JunkCleanListener {
    void onJunkDeletePath(int version, String path);

    void onJunkCleanItemEnd(int version);
}
