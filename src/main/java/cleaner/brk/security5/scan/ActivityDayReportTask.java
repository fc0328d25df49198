/*
 * Posts a JSON body with the device's ANDROID_ID, today's day-of-year and the stored referrer to
 * the configured server base URL plus "report/activity". The call is enqueued, so run returns at
 * once. The outcome arrives later through ActivityDayReportCallback, which calls the listener set
 * with setCallback.
 */
package cleaner.brk.security5.scan;

import android.provider.Settings;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.util.DateUtils;
import cleaner.brk.security5.util.ResourceUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDayReportTask extends BaseTask {

    public interface PostFinishListener {
        public void postFinish(boolean success);
    }

    /**
     * Read by ActivityDayReportCallback on the HTTP client's callback thread, not the UI thread;
     * null means the outcome is dropped.
     */
    PostFinishListener callback;

    /**
     * Returns this so the listener can be set in the same chain that calls start.
     */
    public ActivityDayReportTask setCallback(PostFinishListener callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void run() {
        JSONObject js = new JSONObject();
        try {
            js.put("android_id", Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID))
                .put("day", DateUtils.getTodayDayInYear())
                .put("referrer", AppPrefs.getString("referrer", ""));
        } catch (JSONException e) {
        }
        new OkHttpClient().newCall(new Request.Builder().url(ResourceUtils.getString(R.string.server_base_url) + "report/activity")
                .post(RequestBody.create(MediaType.parse("application/json"), js.toString())).build())
                .enqueue(new ActivityDayReportCallback(this));
    }
}
