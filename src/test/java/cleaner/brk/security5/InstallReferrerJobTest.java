/*
 * Sends the Play install-referrer broadcast straight to InstallRefererReceiver and checks what it
 * leaves in AppPrefs. A URL-encoded referrer is decoded and stored whole under "referrer". Its
 * channel and sub_ch parameters are stored under keys of the same names. An empty or absent extra
 * leaves earlier values untouched.
 */
package cleaner.brk.security5;

import android.content.Intent;
import android.os.Looper;

import cleaner.brk.security5.broadcast.InstallRefererReceiver;
import cleaner.brk.security5.manager.AppPrefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Play install referrer is stored as channel, sub-channel and referrer. */
public class InstallReferrerJobTest extends AppTest {

    private static void sendReferrer(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setClass(app(), InstallRefererReceiver.class);
        // A null referrer sends the intent with no referrer extra at all, rather than a null one.
        app().sendBroadcast(referrer == null ? intent : intent.putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle(); // the receiver runs on the main thread
    }

    @Test
    public void referrerIsParsedIntoPrefs() {
        sendReferrer("utm_source%3Dgoogle%26channel%3Dch7%26sub_ch%3Dsub3");
        assertEquals("ch7", AppPrefs.getString("channel", null));
        assertEquals("sub3", AppPrefs.getString("sub_ch", null));
        assertEquals("utm_source=google&channel=ch7&sub_ch=sub3", AppPrefs.getString("referrer", null));
    }

    @Test
    public void emptyOrMissingReferrerChangesNothing() {
        AppPrefs.setString("channel", "kept");
        sendReferrer("");
        sendReferrer(null);
        assertEquals("kept", AppPrefs.getString("channel", null));
    }
}
