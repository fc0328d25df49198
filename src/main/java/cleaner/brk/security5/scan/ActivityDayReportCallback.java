/*
 * Handles the server's reply to the activity report sent by ActivityDayReportTask. An IO failure
 * reports false to the task's listener. An HTTP 200 reports true, and only a body of exactly "0"
 * also stores today's day-of-year under "activity_day" and empties the stored referrer.
 */
package cleaner.brk.security5.scan;

import okhttp3.Response;

import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.util.DateUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

class ActivityDayReportCallback implements okhttp3.Callback {

    final ActivityDayReportTask task;

    ActivityDayReportCallback(ActivityDayReportTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        if (task.callback != null) {
            task.callback.postFinish(false);
        }
    }

    @Override
    public void onResponse(okhttp3.Call call, Response response) throws IOException {
        // Any other status code reaches no listener; the response is only closed.
        if (HttpURLConnection.HTTP_OK == response.code()) {
            String result = response.body().string();
            if (result.equals("0")) {
                AppPrefs.setInt("activity_day", DateUtils.getTodayDayInYear());
                AppPrefs.setString("referrer", "");
            }

            if (task.callback != null) {
                task.callback.postFinish(true);
            }
        }
        response.close();
    }
}
