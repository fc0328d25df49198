/*
 * Runs a background junk pre-scan through the JunkScanManager library and keeps its total size for
 * later display. tryPreScanJunk decides whether to scan, based on the last clean times in AppPrefs
 * and on any earlier result. startPreScan then marks isScanning and asks the library, on the UI
 * thread, to start a preload with this object as listener. The scan callbacks reset and fill
 * preScanJunkSize. When a scan ends while the clean activity is inactive and no full clean
 * happened today, the total is saved and posted on EventBus as a JunkPreScanEvent.
 */
package cleaner.brk.security5.manager;

import android.content.Context;

import cleaner.brk.security5.activity.JunkCleanActivity;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.events.JunkPreScanEvent;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.DateUtils;
import cleaner.brk.security5.util.FileSizeFormatter;

import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class JunkPreScanManager implements JunkScanManagerListener {

    private static JunkPreScanManager instance = null;
    /**
     * Total from the last pre-scan, as reported by getTotalJunkSize. It is zeroed at each scan
     * start, and a positive value stops tryPreScanJunk from scanning again.
     */
    private long preScanJunkSize;
    /**
     * True from startPreScan until onScanEnd or onScanInterrupted, and set back to false at once
     * if startPreload returns false.
     */
    private AtomicBoolean isScanning = new AtomicBoolean(false);
    private long scanStartTime;
    private Context context;

    /**
     * Keeps the application context rather than an Activity, so the singleton holds no screen
     * alive.
     */
    private JunkPreScanManager() {
        this.context = ApplicationEx.getInstance();
    }

    public static JunkPreScanManager getInstance() {
        if (instance == null) {
            synchronized (JunkPreScanManager.class) {
                if (instance == null) {
                    instance = new JunkPreScanManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onScanStart(int scanType) {
        // Clearing here means a scan that ends without posting leaves 0, so a later tryPreScanJunk
        // may start another scan.
        preScanJunkSize = 0;
    }

    @Override
    public void onSucScanOnePath(int result, String path) {

    }

    @Override
    public void onJunkDataUpdate(int entriesIndentifier, int size) {

    }

    @Override
    public void onScanSectionEnd(int scanType, int junkNum) {

    }

    @Override
    public void onScanEnd(int scanSize) {
        isScanning.set(false);
        // When the clean screen is open, or a full clean happened today, the result is neither
        // kept nor posted, and preScanJunkSize stays 0.
        if (!JunkCleanActivity.isActive) {
            if (!DateUtils.isToday(AppPrefs.getLong("last_junk_clean", 0))) {
                preScanJunkSize = JunkScanManager.getInstance(context).getTotalJunkSize();
                EventBus.getDefault().post(
                        new JunkPreScanEvent(JunkScanManager.getInstance(context).getTotalJunkSize()));
                Logger.d("JunkPreScanManager", "pre scan finish: " + FileSizeFormatter.formatFileSize(context, JunkScanManager.getInstance(context).getTotalJunkSize(), true));
            }
        }
    }

    @Override
    public void onScanInterrupted(int type) {
        isScanning.set(false);
        Logger.d("JunkPreScanManager", "pre scan interrupted");
    }

    public long getLastPreScanJunkSize() {
        return preScanJunkSize;
    }

    public void setPreScanDataSize(long preScanDataSize) {
        this.preScanJunkSize = preScanDataSize;
    }

    public void tryPreScanJunk() {
        // skip when a half or full clean happened today or the last clean is less than five hours ago
        if (DateUtils.isToday(AppPrefs.getLong("last_half_junk_clean", 0))
                || DateUtils.isToday(AppPrefs.getLong("last_junk_clean", 0))
                || System.currentTimeMillis() - AppPrefs.getLong("last_junk_clean", 0) < 18000000L) {
            return;
        }
        // have one scan result before
        if (preScanJunkSize > 0) {
            return;
        }
        startPreScan();
    }

    private void startPreScan() {
        if (!isScanning.get()) {
            // A scan starts only when the library holds no junk total yet. A nonzero total means
            // results already exist, and nothing is started.
            if (JunkScanManager.getInstance(context).getTotalJunkSize() <= 0) {
                // Set before posting, so a second call arriving before the UI task runs sees true
                // and does not post another start. The posted task then replaces the flag with
                // startPreload's result.
                isScanning.set(true);
                scanStartTime = System.currentTimeMillis();
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isScanning.set(JunkScanManager.getInstance(context).startPreload(29,
                                JunkPreScanManager.this));
                    }
                });
                // This is read right after posting, so it may still show the true set above rather
                // than the preload result.
                Logger.d("JunkPreScanManager", "start pre scan: " + isScanning.get());
            }
        }

    }
}
