/*
 * Handles the config POST that ServerConfigUtil enqueues. A 200 response's body goes to the
 * listener as success, while any other status or a network error is reported as failure. Both
 * paths then clear ServerConfigUtil.loading so a new request can start.
 */
package cleaner.brk.security5.util;

import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.util.ServerConfigUtil.ConfigListener;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class ServerConfigCallback implements Callback
{

    final ConfigListener listener;

    ServerConfigCallback(ConfigListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e)
    {
        ServerConfigUtil.notifyFailure(listener);
        ServerConfigUtil.loading.set(false);

        Logger.d("ServerConfigUtil", "load server config network fail");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException
    {
        // the body can be read only once, so keep it for the log line
        String body = null;
        if (HttpURLConnection.HTTP_OK == response.code())
        {
            body = response.body().string();
            ServerConfigUtil.notifySuccess(listener, body);
        }
        else
        {
            ServerConfigUtil.notifyFailure(listener);
        }

        // Cleared only after the listener returns, so a listener calling sendUpdateRequestPost
        // from inside onDataUpdated is ignored.
        ServerConfigUtil.loading.set(false);

        // Reached only on non-200 responses, where the body has not yet been consumed. Here it is
        // read just for the log line.
        if (body == null)
        {
            body = response.body().string();
        }
        Logger.d("ServerConfigUtil", "load server config suc-" + response.code() + "\n" + body);
    }

}
