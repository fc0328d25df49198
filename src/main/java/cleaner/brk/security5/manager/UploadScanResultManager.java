/*
 * Uploads per-app scan scores to the server, leaving out APK hashes already sent. Results reach
 * notifyScanReady either from a ScanFinishedEvent, which supplies the scanner and its package
 * results and is skipped if an upload already succeeded today, or from initAndUpLoad, which builds
 * the scanner and runs AppInfoLoader to fill packageInfos and scanResults. notifyScanReady puts
 * the new results into one JSON request and enqueues it; UploadCallback then stores the upload day
 * and the sent hashes. State lives in static lists that resetState clears at the start of each
 * round.
 */
package cleaner.brk.security5.manager;

import android.content.pm.PackageInfo;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.model.events.ScanFinishedEvent;
import cleaner.brk.security5.model.repo.RiskAppHashDao;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.DateUtils;
import cleaner.brk.security5.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadScanResultManager {
    private static UploadScanResultManager instance;

    /**
     * Package-private so AppInfoLoader and UploadCallback can reach the shared round state.
     */
    static List<PackageInfo> packageInfos = new ArrayList<>();
    static List<com.c.a.b.f> scanResults = new ArrayList<>();

    private static final String MY_TAG = "UploadScanResultManager";

    static com.c.a.a.a_2 virusScanner;

    private static boolean initialized = false;

    private static int uploadCount;
    
    final static String DAY_OF_LAST_VIRUS_UPLOAD = "day_of_virus_upload";

    /**
     * Set by UploadCallback after a successful upload and used as the default when reading
     * DAY_OF_LAST_VIRUS_UPLOAD.
     */
    static String lastUploadDate = "null";
    private static ArrayList<JSONObject> pendingRequests = new ArrayList<>();

    private static List<String> scannedPackages = new ArrayList<>();

    /**
     * Construction registers with the default EventBus, so ScanFinishedEvent handling starts only
     * after the first getInstance call.
     */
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
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus calls onEventMainThread on the main thread, so the upload work is handed to
     * TaskScheduler.
     */
    public void onEventMainThread(ScanFinishedEvent event) {
        // A finished scan uploads its results at most once a day.
        if (DateUtils.getDateStringForToday().equals(AppPrefs.getString(DAY_OF_LAST_VIRUS_UPLOAD, lastUploadDate))) {
            return;
        }
        // Clearing first drops results and requests from an earlier round, so this upload sends
        // only this scan's results.
        resetState();
        virusScanner = event.scanner;
        scanResults.addAll(event.packages);
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                notifyScanReady();
            }
        });
    }

    /**
     * Scores scanResults and posts the apps not uploaded before; UploadCallback records them.
     */
    static void notifyScanReady() {
        try {
            List<String> uploaded = RiskAppHashDao.getRiskAppHashcodeUploadedList();
            // cacheCheck receives all of scanResults; each returned result whose md5 is not yet
            // uploaded yields one entry with package, hash and score, plus one pending hash.
            for (com.antivirus.sdk.bean.AppScanResult result : virusScanner.cacheCheck(scanResults).getList()) {
                // RiskAppHashDao keeps the APK hashes already sent, so a changed APK is sent again.
                if (!uploaded.contains(result.getMd5())) {
                    pendingRequests.add(new JSONObject().put("package", result.getPackageName())
                            .put("hash", result.getMd5()).put("score", result.getScore()));
                    pendingHashes.add(result.getMd5());
                }
            }
            // With nothing new no request is made, so the upload day is not stored and a later
            // scan that day can try again.
            if (pendingRequests.isEmpty()) {
                return;
            }
            String body = new JSONObject().put("apps", new JSONArray(pendingRequests)).toString();
            // The URL is the server_base_url string resource plus upload/scan; enqueue returns at
            // once and the outcome arrives in UploadCallback.
            new OkHttpClient().newCall(new Request.Builder().url(ResourceUtils.getString(R.string.server_base_url) + "upload/scan")
                    .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).enqueue(new UploadCallback());
        } catch (Exception e) {
            // Any failure, from the hash list, the scanner or JSON building, ends the round
            // without a request.
            Logger.error(e);
        }
    }

    static boolean isValidResponse(String response) {
        return true;
    }

    /**
     * Builds virusScanner once per process with the application context and the INTL region, then
     * starts a fresh round through AppInfoLoader; this path does not check the upload day.
     */
    public static void initAndUpLoad () {
        if (!initialized) {
            virusScanner = new com.c.a.a.a_2.a_3().setContext(ApplicationEx.getInstance()).setRegion(com.c.a.b.g.INTL).build();
            initialized = true;
        }
        resetState();
        prepareScan();
    }
    
    /**
     * Must run before a round fills these lists, because AppInfoLoader and notifyScanReady only
     * append to them.
     */
    private static void resetState () {
        packageInfos.clear();
        scanResults.clear();
        pendingRequests.clear();
        pendingHashes.clear();
    }

    private static void prepareScan(){
        TaskScheduler.run(new AppInfoLoader());
    }

    /**
     * Each APK hash here is recorded in RiskAppHashDao after a successful upload.
     */
    static List<String> pendingHashes = new ArrayList<String>();
}
