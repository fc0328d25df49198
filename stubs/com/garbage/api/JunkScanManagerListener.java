// Stand-in for the junk scan/clean SDK's scan callback (com.garbage.api.JunkScanManagerListener).
// Called on the main thread; the first argument is the scan version.
package com.garbage.api;

public interface JunkScanManagerListener {
    void onScanStart(int version);

    void onSucScanOnePath(int version, String path);

    void onJunkDataUpdate(int version, int sectionId);

    void onScanSectionEnd(int version, int sectionId);

    void onScanEnd(int version);

    void onScanInterrupted(int version);
}
