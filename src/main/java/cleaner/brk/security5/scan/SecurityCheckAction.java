/*
 * Runs one network security check, chosen by its ScanActionType, and reports progress through the
 * base task's responseStart, responseUpdated and responseFinish calls. run() sets the shared safe
 * flag from a WifiHelper check. getResponseResult() then turns the current state and that flag
 * into a message and a result for the listener. After a Wi-Fi encryption check, the network's
 * BSSID and SSID are recorded through WifiDao on another thread.
 */
package cleaner.brk.security5.scan;

import android.content.Context;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.repo.WifiDao;
import cleaner.brk.security5.model.pojo.ScanActionResult;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.WifiHelper;

public class SecurityCheckAction extends ScanActionTask {

    /**
     * The application context, used only to build the WifiHelper.
     */
    private Context appContext = ApplicationEx.getInstance().getApplicationContext();

    /**
     * Starts as true and is overwritten by run(), so a result built before the check finishes
     * reports safe.
     */
    private boolean safe = true;

    private WifiHelper wifiHelper;

    public SecurityCheckAction(ScanActionType actionType, ScanActionListener listener){
        super(listener);
        this.actionType = actionType;
        wifiHelper = new WifiHelper(appContext);
        // The cast truncates before the multiply: random in [1, 3) becomes 1 or 2, giving 1000 or
        // 2000 ms.
        this.minDurationMillis = (long)(Math.random() * 2 + 1) * 1000;
    }

    @Override
    public void run() {
        responseStart();
        responseUpdated();
        switch (actionType){
            case ACTION_WIFI_ENCRYPT:
                int encryptionType = wifiHelper.getEncryptionType();
                // encryption types 0 and -1 count as unsafe
                safe = encryptionType != 0 &&
                        encryptionType != -1;
                break;
            case ACTION_DNS_SAFE:
                // Here the helper's true result means safe, while the ARP and SSL checks below
                // invert theirs.
                safe = wifiHelper.checkDns();
                break;
            case ACTION_ARP_SAFE:
                safe = !wifiHelper.checkArp();
                break;
            case ACTION_SSL_SAFE:
                safe = !wifiHelper.checkHttpsHook();
            // Action types without a case leave safe unchanged, which is true for a fresh task.
            default:
        }
        // Finish is reported before the WifiDao write is scheduled; that write then runs on
        // TaskScheduler independently of the listener.
        responseFinish();
        if(ScanActionType.ACTION_WIFI_ENCRYPT == actionType) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    // New WifiHelper instances read the BSSID and SSID when this runnable
                    // executes, which can be after the scan finished.
                    WifiDao.addCheckedWifiInfo(new WifiHelper(ApplicationEx.getInstance()).getBSSID(), new WifiHelper(ApplicationEx.getInstance()).getSSID());
                }
            });
        }
    }

    @Override
    protected ScanActionResult getResponseResult() {
        ScanActionResult result = new ScanActionResult();
        switch (actionType){
            case ACTION_WIFI_ENCRYPT:
                // States 1 and 2 share the start message and states 3 and 4 the finish message;
                // any other state leaves message unset.
                if(1 == state){
                    result.message = ResourceUtils.getString(R.string.wifi_encrypt_scan_start);
                }else
                    if(2 == state){
                        result.message = ResourceUtils.getString(R.string.wifi_encrypt_scan_start);
                    }else
                        if(3 == state || 4 == state){
                            result.message = ResourceUtils.getString(R.string.wifi_encrypt_scan_finish);
                        }
                break;
            case ACTION_DNS_SAFE:
                if(1 == state){
                    result.message = ResourceUtils.getString(R.string.dns_safe_scan_start);
                }else
                    if(2 == state){
                        result.message = ResourceUtils.getString(R.string.dns_safe_scan_start);
                    }else
                        if(3 == state || 4 == state){
                            result.message = ResourceUtils.getString(R.string.dns_safe_scan_finish);
                        }
                break;
            case ACTION_ARP_SAFE:
                if(1 == state){
                    result.message = ResourceUtils.getString(R.string.arp_attack_scan_start);
                }else
                    if(2 == state){
                        result.message = ResourceUtils.getString(R.string.arp_attack_scan_start);
                    }else
                        if(3 == state || 4 == state){
                            result.message = ResourceUtils.getString(R.string.arp_attack_scan_finish);
                        }
                break;
            case ACTION_SSL_SAFE:
                if(1 == state){
                    result.message = ResourceUtils.getString(R.string.ssl_safe_scan_start);
                }else
                    if(2 == state){
                        result.message = ResourceUtils.getString(R.string.ssl_safe_scan_start);
                    }else
                        if(3 == state || 4 == state){
                            result.message = ResourceUtils.getString(R.string.ssl_safe_scan_finish);
                        }
            default:
        }
        // Copied for every state and action type.
        result.safe = safe;
        return result;
    }
}
