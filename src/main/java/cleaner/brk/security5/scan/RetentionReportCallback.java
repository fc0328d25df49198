/*
 * Handles the reply to RetentionReportTask's post. An IO failure reports false to the task's
 * listener. HTTP 200 reports true, and a body of exactly "0" also records today's day-of-year
 * under "retention_day"; unlike the activity report, the stored referrer is left untouched.
 */
package cleaner.brk.security5.scan;

import okhttp3.Response;

import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.util.DateUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

class RetentionReportCallback implements okhttp3.Callback {

    final RetentionReportTask task;

    RetentionReportCallback(RetentionReportTask task) {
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
        // Other status codes call no listener and only close the response.
        if (HttpURLConnection.HTTP_OK == response.code()) {
            String result = response.body().string();
            if (result.equals("0")) {
                AppPrefs.setInt("retention_day", DateUtils.getTodayDayInYear());
            }

            if (task.callback != null) {
                task.callback.postFinish(true);
            }
        }
        response.close();
    }
}
