package cleaner.brk.security5.manager;

import android.content.pm.PackageInfo;

import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.model.events.ScanFinishedEvent;

import java.util.ArrayList;
import java.util.List;

import event.EventBus;

import org.json.JSONObject;

/**
 * State is kept in static fields shared with UploadCallback and AppInfoLoader. The instance exists
 * so EventBus can deliver events to it.
 */
public class UploadScanResultManager {
    private static UploadScanResultManager instance;

    static List<PackageInfo> packageInfos = new ArrayList<>();
    static List<com.c.a.b.f> scanResults = new ArrayList<>();

    private static final String MY_TAG = "UploadScanResultManager";

    static com.c.a.a.a_2 virusScanner;

    private static boolean initialized = false;

    private static int uploadCount;
    
    final static String DAY_OF_LAST_VIRUS_UPLOAD = "day_of_virus_upload";

    /**
     * Holds the text "null" until an upload succeeds; UploadCallback then sets it to today's date.
     */
    static String lastUploadDate = "null";
    private static ArrayList<JSONObject> pendingRequests = new ArrayList<>();

    private static List<String> scannedPackages = new ArrayList<>();

    public static UploadScanResultManager getInstance() {
        Logger.logInfo(MY_TAG, "getInstance.");
        if (instance == null){
            synchronized (UploadScanResultManager.class){
                if (instance == null){
                    instance = new UploadScanResultManager();
                }
            }
        }

        return instance;
    }

    private UploadScanResultManager(){
        Logger.logInfo(MY_TAG, "UploadScanResultManager constructed.");
        // Registered once in the constructor and never unregistered, so the singleton stays
        // subscribed.
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(ScanFinishedEvent event) {
    }

    static void notifyScanReady() {
    }

    static boolean isValidResponse(String response) {
        return true;
    }

    public static void initAndUpLoad () {
    }
    
    private static void resetState () {
    }

    private static void prepareScan(){
        
    }

    /**
     * Each name here is recorded in RiskAppHashDao after a successful upload.
     */
    static List<String> loadedAppNames = new ArrayList<String>();
}
