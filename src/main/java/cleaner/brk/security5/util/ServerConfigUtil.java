/*
 * Posts a JSON description of the device and app to the "config" path of server_base_url. The
 * outcome reaches a ConfigListener through ServerConfigCallback. The loading flag is shared with
 * that callback, which resets it when the call finishes.
 */
package cleaner.brk.security5.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigUtil
{
    /**
     * Package-private so ServerConfigCallback can reset it.
     */
    static AtomicBoolean loading = new AtomicBoolean(false);

    public interface ConfigListener
    {
        /**
         * error is true with a null msg on failure, and false with the raw response body on
         * success.
         */
        void onDataUpdated(boolean error, String msg);
    }

    static void notifyFailure(ConfigListener listener)
    {
        if (listener != null)
        {
            listener.onDataUpdated(true, null);
        }
    }

    static void notifySuccess(ConfigListener listener, String result)
    {
        if (listener != null)
        {
            listener.onDataUpdated(false, result);
        }
    }

    public static void sendUpdateRequestPost(final ConfigListener listener)
    {
        // One request at a time: ServerConfigCallback clears the flag when it ends.
        if (!loading.compareAndSet(false, true))
        {
            return;
        }
        // The body is built on the caller's thread. enqueue runs the request and the callback on
        // an OkHttp worker thread, so the listener is not called on the caller's thread.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), buildConfigParams().toString());
        new OkHttpClient().newCall(new Request.Builder().url(ResourceUtils.getString(R.string.server_base_url) + "config")
                .post(body).build()).enqueue(new ServerConfigCallback(listener));
    }

    /**
     * A JSONException stops filling midway, and the partly built object is still returned and
     * sent.
     */
    private static JSONObject buildConfigParams()
    {
        JSONObject js = new JSONObject();
        try
        {

            String android_id = Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            String timezone = getTimeZoneId();
            // org.json's put with a null value removes the key, so a null android_id or
            // versionCode leaves that field out of the request.
            String versionCode = getAppVersionCode(ApplicationEx.getInstance());

            js.put("android_id", android_id);
            js.put("userId", "1");
            js.put("ch", "test_ch");
            js.put("sub_ch", "test_sub_ch");
            js.put("client_version", versionCode);
            js.put("os_version", "1.1.1");
            js.put("api_level", Build.VERSION.SDK_INT);
            js.put("timezone", timezone);
            js.put("type", "update_controller");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return js;
    }

    private static String getTimeZoneId()
    {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns versionCode as a decimal string, for example 42 becomes "42", or null when the
     * package lookup fails.
     */
    private static String getAppVersionCode(Context ctx)
    {
        PackageManager manager = ctx.getPackageManager();
        PackageInfo info = null;
        String versionCode = null;
        try
        {
            info = manager.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = info.versionCode + "";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }
}
