package cleaner.brk.security5;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cleaner.brk.security5.app.ApplicationEx;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: the app as Robolectric hosts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The played device runs no processes until a test writes their table. */
    @Before
    public void noProcesses() {
        ProcessTable.FILE.delete();
    }

    protected static ApplicationEx app() {
        return ApplicationEx.getInstance();
    }

    /** Lets the app's worker threads run and the main looper handle what they post. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Settles until done holds, for at most about a minute of real time (slow, loaded machines). */
    protected static void settleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call() && System.currentTimeMillis() < end) {
            settle(100);
        }
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Installs an app in the package manager; apk is the path of its APK file, or null. */
    protected static void install(String pkg, String label, int flags, String apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The path of an APK file for pkg holding the given bytes (null: the file is missing). */
    protected static String apkFile(String pkg, byte[] bytes) throws IOException {
        File file = new File(app().getFilesDir(), pkg + ".apk");
        if (bytes != null) {
            Files.write(file.toPath(), bytes);
        }
        return file.getPath();
    }

    /** Tells the app a package was added, as the system does. */
    protected static void announce(String pkg) {
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    protected static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
