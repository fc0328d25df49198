/*
 * OkHttp callback for the scan-result upload enqueued by UploadScanResultManager.notifyScanReady.
 * On a successful status it stores today's date as the upload day, logs the response headers and
 * records the pending hashes as uploaded; network failures and error statuses are only logged.
 */
package cleaner.brk.security5.manager;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.model.repo.RiskAppHashDao;
import cleaner.brk.security5.util.DateUtils;

import java.io.IOException;

/**
 * 上传扫描结果请求的回调
 */
final class UploadCallback implements Callback {

    @Override
    public void onFailure(Call call, IOException error) {
        Logger.logError("UploadScanResultManager", "send fail." + error.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read into a string before the status check, so failed responses are logged
        // too.
        final String responseString = response.body().string();
        Log.d("UploadScanResultManager", "response is: " + responseString);
        UploadScanResultManager.isValidResponse(responseString);
        // isSuccessful means status 200 to 299; any other status leaves the upload day and the
        // stored hashes unchanged.
        if (response.isSuccessful()) {
            UploadScanResultManager.lastUploadDate = DateUtils.getDateStringForToday();
            AppPrefs.setString(UploadScanResultManager.DAY_OF_LAST_VIRUS_UPLOAD, UploadScanResultManager.lastUploadDate);
            Log.d("UploadScanResultManager", "send request successfully.");
            Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++) {
                Log.d("UploadScanResultManager",headers.name(i) + ": " +headers.value(i));
            }

            // Every hash in pendingHashes is recorded, not only the packages in this response.
            for(String hash:UploadScanResultManager.pendingHashes)
                RiskAppHashDao.addUploadedHashcode(hash);
        } else {
            Log.d("UploadScanResultManager", "fail from onResponse.");
        }

    }
}
