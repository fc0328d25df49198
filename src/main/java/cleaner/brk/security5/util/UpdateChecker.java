/*
 * Compares the installed versionCode with the one returned by the server's update endpoint. When
 * the server's is higher, it hands the download URL and store flag to the notification sender. The
 * request is enqueued, so the check runs off the calling thread, its callbacks run later on an
 * OkHttp worker thread, and nothing is returned to the caller.
 */
package cleaner.brk.security5.util;

import android.content.Context;
import android.content.pm.PackageManager;

import cleaner.brk.security5.R;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.NotificationSender;
import cleaner.brk.security5.stats.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the latest version; a newer versionCode than the installed one raises the
 * update notification. A completed check stamps last_check_dialog_time, so LionWorkService asks
 * once a day.
 */
public class UpdateChecker {
    private static final UpdateChecker instance = new UpdateChecker();

    public static UpdateChecker getInstance() {
        return instance;
    }

    public void checkUpdate(Context context) {
        final int current;
        try {
            // Without the installed version there is nothing to compare, so the check is dropped
            // before any request is made.
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        Request request = new Request.Builder().url(ResourceUtils.getString(R.string.server_base_url) + "update").build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("UpdateChecker", "check fail: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply leaves last_check_dialog_time untouched, so the check is not
                // counted as done.
                if (!response.isSuccessful()) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // The time is stamped once the body parses as JSON and before versionCode is
                    // read, so a body lacking versionCode still counts as a completed check.
                    AppPrefs.setLong("last_check_dialog_time", System.currentTimeMillis());
                    if (json.getInt("versionCode") > current) {
                        NotificationSender.getInstance().sendAppUpdateNotification(
                                new com.b.a.a.b_2(json.getString("url"), json.optBoolean("isGooglePlay")));
                    }
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
        });
    }
}
