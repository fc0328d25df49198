/*
 * Builds an ordered list of ScanActionTask steps for a numeric scan type and runs them one at a
 * time, giving each step a share of a 100 percent progress total. Callers set the package with
 * setSingleAppInfo when needed, then call init, then start; start refuses to run if init produced
 * no steps. run starts only the first step. Nothing here starts later steps, so runNextAction must
 * be called again for each one. getPercentage and isLastAction read the shared index to report
 * progress.
 */
package cleaner.brk.security5.scan;

import android.widget.Toast;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.util.NetworkUtils;
import cleaner.brk.security5.util.StringUtils;
import cleaner.brk.security5.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles sequence scan action run one by one
 */
public class ScanSequence extends BaseTask {
    private ScanActionTask.ScanActionListener listener;
    private List<ScanActionTask> actions = new ArrayList<ScanActionTask>();
    /**
     * Index of the next step to start; after runNextAction it equals the number of steps started
     * so far.
     */
    private int index = 0;
    private int scanType;
    private String singleAppPackage;
    /**
     * One entry per step, filled by randomActionPercentage in step order and summing to 100.
     */
    private List<Integer> percentages = new ArrayList<Integer>();

    @Override
    public void run() {
        index = 0;
        runNextAction();
    }

    public void setSingleAppInfo(String packageName) {
        singleAppPackage = packageName;
    }

    /**
     * Calling init again appends a second set of steps and shares.
     */
    public void init() {
        createActions(scanType);
    }

    public ScanSequence(ScanActionTask.ScanActionListener listener, int scanType) {
        this.listener = listener;
        this.scanType = scanType;
    }

    @Override
    protected boolean checkValid() {
        // Type 16 scans one package, so it also needs the name from setSingleAppInfo before init.
        if (16 == scanType) {
            if (StringUtils.isEmpty(singleAppPackage) || actions.size() <= 0) {
                return false;
            } else {
                return true;
            }
        } else {
            if (actions.size() <= 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    private void createActions(int scanType) {
        // When offline, type 1 and the default case add no network checks; type 1 can then end
        // with no steps, and checkValid stops it.
        switch (scanType) {
            case 1:
                if (NetworkUtils.isConnected(ApplicationEx.getInstance())) {
                    actions.add(new SecurityCheckAction(ScanActionTask.ScanActionType.ACTION_DNS_SAFE, listener));
                    actions.add(new SecurityCheckAction(ScanActionTask.ScanActionType.ACTION_SSL_SAFE, listener));
                    actions.add(new SecurityCheckAction(ScanActionTask.ScanActionType.ACTION_ARP_SAFE, listener));
                }
                if (NetworkUtils.isConnectedWifi(ApplicationEx.getInstance())) {
                    actions.add(new SecurityCheckAction(ScanActionTask.ScanActionType.ACTION_WIFI_ENCRYPT, listener));
                }
                break;
            case 4:
                actions.add(new VirusScanAction(listener, 4));
                break;
            case 32:
                actions.add(new VirusScanAction(listener, 32));
                break;
            case 16:
                actions.add(new VirusScanTask(listener, singleAppPackage));
                break;
            case 8:
                actions.add(new SpywareAppScanTask(listener, false));
                break;
            default:
                if (NetworkUtils.isConnected(ApplicationEx.getInstance())) {
                    actions.add(new SecurityCheckAction(ScanActionTask.ScanActionType.ACTION_DNS_SAFE, listener));
                    actions.add(new SecurityCheckAction(ScanActionTask.ScanActionType.ACTION_SSL_SAFE, listener));
                    actions.add(new SecurityCheckAction(ScanActionTask.ScanActionType.ACTION_ARP_SAFE, listener));
                }
                if (NetworkUtils.isConnectedWifi(ApplicationEx.getInstance())) {
                    actions.add(new SecurityCheckAction(ScanActionTask.ScanActionType.ACTION_WIFI_ENCRYPT, listener));
                }
                actions.add(new VirusScanAction(listener, 36));
                break;
        }
        // Every type except 1 shows a toast warning when offline.
        if (1 != scanType
                && !NetworkUtils.isConnected(ApplicationEx.getInstance())) {
            ToastUtils.showToast(R.string.local_scan_tips, Toast.LENGTH_LONG);
        }
        randomActionPercentage();
    }

    public void cancel() {
        // Only detaches listeners; a step that has already started is not stopped here.
        for (ScanActionTask action : actions) {
            action.setCallback(null);
        }
        listener = null;
    }

    public void randomActionPercentage() {
        if (actions.size() >= 2) {
            // The last step gets a random 30 to 39 percent. The others share the rest, and the
            // second-to-last takes the remainder of the integer division. Example with four steps
            // and latest 35: per is 65 / 3 = 21, giving shares 21, 21, 23 and 35.
            int latest = (int) Math.floor(Math.random() * 10 + 30);
            int per = (100 - latest) / (actions.size() - 1);
            for (int i = 0; i < actions.size() - 2; i++) {
                percentages.add(per);
            }
            percentages.add(100 - latest - per * (actions.size() - 2));
            percentages.add(latest);
        } else {
            percentages.add(100);
        }
    }

    public void runNextAction() {
        // Calls past the last step do nothing.
        if (index <= actions.size() - 1) {
            ScanActionTask task = actions.get(index);
            task.start();
            index++;
            Logger.d("mIndex", "" + index);
        }
    }

    /**
     * Sums the shares of the steps started so far; with shares 21, 21, 23, 35 and index 2 it
     * returns 42.
     */
    public int getPercentage() {
        int percent = 0;
        for (int i = 0; i < index; i++) {
            percent += percentages.get(i);
        }
        return percent;
    }

    public boolean isLastAction() {
        return index == actions.size();
    }
}
