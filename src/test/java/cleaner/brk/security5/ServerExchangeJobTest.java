/*
 * Tests the app's server exchanges against a StubServer that is started once per class on a free
 * port; ServerAddress turns that port into the server base URL. Each test first waits for the
 * app's own start-up retention report, so that its request does not mix with the ones under test.
 * The @After hook clears the stored day, so the next test's app reports again. Two tests swap the
 * stub for a plain HttpServer on the same port to return custom bodies, and restart the stub in
 * finally. Outcomes are read from preferences, stored config rows, listener callbacks, log lines
 * counted by logged(), and posted notifications.
 */
package cleaner.brk.security5;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.ServerConfig;
import cleaner.brk.security5.model.pojo.ServerConfigInfo;
import cleaner.brk.security5.model.repo.ServerConfigDao;
import cleaner.brk.security5.scan.ActivityDayReportTask;
import cleaner.brk.security5.scan.RetentionReportTask;
import cleaner.brk.security5.stats.RetentionReporter;
import cleaner.brk.security5.util.DateUtils;
import cleaner.brk.security5.util.ServerConfigUtil;
import cleaner.brk.security5.util.UpdateChecker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Config refresh, retention and activity reports, update check against the stub server. */
@Config(shadows = ServerAddress.class)
public class ServerExchangeJobTest extends AppTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; it is published before any app request builds
        // the URL.
        server = StubServer.start(0);
        ServerAddress.port = server.getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** How many of the app's log lines under the tag start so (the reports and the update check log their outcome). */
    private static int logged(String tag, String start) {
        // Counts across the whole log for the tag. Callers therefore take a count before acting
        // and wait for it to grow, since earlier lines may already match.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                count++;
            }
        }
        return count;
    }

    /** Waits until the app's own start-up report has been answered (it stores the day). */
    private static void awaitStartUpReport() throws Exception {
        // Compares against today's day of the year, so a day stored earlier does not count as the
        // start-up report.
        settleUntil(() -> AppPrefs.getInt("retention_day", 0) == DateUtils.getTodayDayInYear());
    }

    /**
     * AppPrefs outlives the test's app. With no day stored, the next test's app reports at start-up,
     * and awaitStartUpReport waits for that report.
     */
    @After
    public void forgetReportedDay() {
        AppPrefs.setInt("retention_day", 0);
    }

    @Test
    public void configRefreshDrivesAdAndRateSwitches() throws Exception {
        awaitStartUpReport();
        // Zeroing the last update time and dropping the stored config make the refresh fetch
        // again. The wait then needs both a new time and exactly one stored row.
        AppPrefs.setLong("config_update_last_time", 0L);
        ServerConfigDao.removeConfigurationInfo();
        ServerConfig.getInstance().tryRefreshServerConfig();
        settleUntil(() -> AppPrefs.getLong("config_update_last_time", 0L) > 0 && ServerConfigDao.getConfiguration().size() == 1);

        ServerConfig config = ServerConfig.getInstance();
        // The ad and rate switches are read back from the config that was just fetched: ads off,
        // rate on with three languages.
        assertFalse(config.isMainBoostAdEnable());
        assertFalse(config.isMainCleanAdEnable());
        assertFalse(config.isSplashAdEnable());
        assertTrue(config.isGoogleRateEnable());
        assertEquals(Arrays.asList("en", "de", "fr"), config.getGoogleRateLanguageList());
        List<ServerConfigInfo> rows = ServerConfigDao.getConfiguration();
        assertEquals(1, rows.size());
        // The raw JSON is stored as received, with main_boost_ad under data, so the row can be
        // checked directly.
        assertEquals(0, new JSONObject(rows.get(0).dataJson).getJSONObject("data").getInt("main_boost_ad"));
        assertTrue(AppPrefs.getLong("config_update_last_time", 0L) > 0);
    }

    /** A rate section without a language list is applied all the same. */
    @Test
    public void rateSectionWithoutLanguagesIsApplied() throws Exception {
        awaitStartUpReport();
        // Stopping the stub frees its port, so the replacement can bind the address the app
        // already uses.
        server.stop();
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ServerAddress.port), 0);
        other.createContext("/", ex -> {
            // The rate section has enable set to 0 and no language list at all.
            byte[] out = "{\"data\":{\"google_play_rate\":{\"enable\":0}}}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        other.start();
        try {
            AppPrefs.setLong("config_update_last_time", 0L);
            ServerConfig.getInstance().tryRefreshServerConfig();
            settleUntil(() -> AppPrefs.getLong("config_update_last_time", 0L) > 0);
        } finally {
            other.stop(0);
            // Restarted on the same port, because ServerAddress.port is what the app reads for
            // every later request.
            server = StubServer.start(ServerAddress.port);
        }
        // The rate switch is turned off and an empty language list stands in for the one that was
        // missing.
        assertFalse(ServerConfig.getInstance().isGoogleRateEnable());
        assertTrue(ServerConfig.getInstance().getGoogleRateLanguageList().isEmpty());
    }

    @Test
    public void reportsStoreTheirDay() throws Exception {
        awaitStartUpReport();
        // Clearing both days makes each reporter send instead of skipping as already reported
        // today.
        AppPrefs.setInt("retention_day", 0);
        AppPrefs.setInt("activity_day", 0);
        RetentionReporter.reportRetention();
        RetentionReporter.reportActivity();
        settleUntil(() -> AppPrefs.getInt("retention_day", 0) == DateUtils.getTodayDayInYear()
                && AppPrefs.getInt("activity_day", 0) == DateUtils.getTodayDayInYear());
        assertEquals(DateUtils.getTodayDayInYear(), AppPrefs.getInt("retention_day", 0));
        assertEquals(DateUtils.getTodayDayInYear(), AppPrefs.getInt("activity_day", 0));
    }

    @Test
    public void reportAnsweredOtherThanZeroStoresNoDayAndIsSentAgain() throws Exception {
        awaitStartUpReport();
        server.stop();
        // Synchronized, because the server's handler thread adds paths while the test thread reads
        // them.
        final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ServerAddress.port), 0);
        other.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                paths.add(ex.getRequestURI().getPath());
                // Answers every request with the single byte '1', a body other than zero.
                ex.sendResponseHeaders(200, 1);
                ex.getResponseBody().write('1');
                ex.close();
            }
        });
        other.start();
        try {
            AppPrefs.setInt("retention_day", 0);
            AppPrefs.setInt("activity_day", 0);
            // Baselines are taken first, because the log already holds lines from the start-up
            // report and from earlier tests.
            int retentions = logged("RemoteLog", "sendRetentionRequest:true");
            int activities = logged("RemoteLog", "sendActivityRequest:true");
            RetentionReporter.reportRetention();
            RetentionReporter.reportActivity();
            settleUntil(() -> logged("RemoteLog", "sendRetentionRequest:true") > retentions
                    && logged("RemoteLog", "sendActivityRequest:true") > activities);
            // Neither day was stored, so a reply of 1 did not count as success.
            assertEquals(0, AppPrefs.getInt("retention_day", 0));
            assertEquals(0, AppPrefs.getInt("activity_day", 0));
            // the request finished, so a later call sends again
            RetentionReporter.reportRetention();
            settleUntil(() -> logged("RemoteLog", "sendRetentionRequest:true") > retentions + 1);
            // The first request and the repeat both reached the server, so exactly two retention
            // paths were recorded.
            assertEquals(2, Collections.frequency(paths, "/report/retention"));
            assertEquals(0, AppPrefs.getInt("retention_day", 0));
        } finally {
            other.stop(0);
            server = StubServer.start(ServerAddress.port);
        }
    }

    @Test
    public void serverDownIsReportedAsFailure() throws Exception {
        awaitStartUpReport();
        AppPrefs.setInt("retention_day", 0);
        AppPrefs.setInt("activity_day", 0);
        // Zeroing the dialog time lets the test show afterwards that the failed update check
        // recorded none.
        AppPrefs.setLong("last_check_dialog_time", 0L);
        final List<String> outcomes = Collections.synchronizedList(new ArrayList<String>());
        ServerConfigUtil.ConfigListener configListener = new ServerConfigUtil.ConfigListener() {
            @Override
            public void onDataUpdated(boolean error, String msg) {
                // Records whether an error was flagged and whether a message came with it. "config
                // true false" means an error without a message.
                outcomes.add("config " + error + " " + (msg != null));
            }
        };
        // Stopped before any request, so every exchange fails to connect.
        server.stop();
        try {
            ServerConfigUtil.sendUpdateRequestPost(configListener);
            new RetentionReportTask().setCallback(new RetentionReportTask.PostFinishListener() {
                @Override
                public void postFinish(boolean success) {
                    outcomes.add("retention " + success);
                }
            }).start();
            new ActivityDayReportTask().setCallback(new ActivityDayReportTask.PostFinishListener() {
                @Override
                public void postFinish(boolean success) {
                    outcomes.add("activity " + success);
                }
            }).start();
            UpdateChecker.getInstance().checkUpdate(app());
            settleUntil(() -> outcomes.containsAll(Arrays.asList("config true false", "retention false", "activity false"))
                    && logged("UpdateChecker", "check fail") > 0);
        } finally {
            // Restarted before the final checks, so the second config request can succeed.
            server = StubServer.start(ServerAddress.port);
        }
        assertTrue(outcomes.containsAll(Arrays.asList("config true false", "retention false", "activity false")));
        assertEquals(0, AppPrefs.getInt("retention_day", 0));
        assertEquals(0, AppPrefs.getInt("activity_day", 0));
        assertEquals(0L, AppPrefs.getLong("last_check_dialog_time", 0L));
        // the failed config request no longer blocks the next one
        ServerConfigUtil.sendUpdateRequestPost(configListener);
        // "config false true" means success with a message, reached only because the earlier
        // failure left no request pending.
        settleUntil(() -> outcomes.contains("config false true"));
        assertTrue(outcomes.contains("config false true"));
    }

    @Test
    public void newerVersionNotifiesAndClickOpensUrl() throws Exception {
        awaitStartUpReport();
        UpdateChecker.getInstance().checkUpdate(app());
        NotificationManager nm = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The update check posts its notification under id 256; the test polls that id until it
        // appears.
        settleUntil(() -> shadowOf(nm).getNotification(256) != null);
        Notification notification = shadowOf(nm).getNotification(256);
        assertNotNull(notification);

        // Sending the content intent stands for the user's tap.
        notification.contentIntent.send();
        settleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The tap opens the app's own store listing by its package name.
        assertEquals("market://details?id=cleaner.brk.security5", view.getDataString());
    }

    @Test
    public void sameVersionRaisesNoNotification() throws Exception {
        awaitStartUpReport();
        // Setting the installed versionCode to 2 makes it equal to the version offered, so the
        // check should announce nothing.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        AppPrefs.setLong("last_check_dialog_time", 0L);
        UpdateChecker.getInstance().checkUpdate(app());
        settleUntil(() -> AppPrefs.getLong("last_check_dialog_time", 0L) > 0);
        settle(1000); // a notification would be posted on a worker
        // The check still stamps its dialog time, which shows it completed.
        assertTrue(AppPrefs.getLong("last_check_dialog_time", 0L) > 0);
        NotificationManager nm = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(256));
    }
}
