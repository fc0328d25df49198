// Stand-in for the app-locker library's password-recovery mailer. No mail server can be reached
// here, so the message (recipient, subject, body, attachment path) is written to a file in
// <filesDir>/outbox/ on a background thread, and the outcome is posted as a ConnectResult on EventBus.
package thirdparty.locker.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.events.ConnectResult;
import de.greenrobot.event.EventBus;

public class MailSender {
    private static final String SUBJECT = "Your app lock password";

    public static void sendEmail(String to, File image) {
        send(to, "Your app lock pattern is in the attached image.", image);
    }

    public static void sendEmail(String to, String password) {
        send(to, "Your app lock PIN is: " + password, null);
    }

    private static void send(final String to, final String body, final File attachment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectResult.ResultCode code = ConnectResult.ResultCode.FAIL;
                if (to != null && to.indexOf('@') > 0) {
                    try {
                        write(to, body, attachment);
                        code = ConnectResult.ResultCode.SUCCCESS;
                    } catch (IOException ignored) {
                    }
                }
                EventBus.getDefault().post(new ConnectResult(code));
            }
        }, "MailSender").start();
    }

    private static void write(String to, String body, File attachment) throws IOException {
        File outbox = new File(ApplicationEx.getInstance().getFilesDir(), "outbox");
        if (!outbox.isDirectory() && !outbox.mkdirs()) {
            throw new IOException("cannot create " + outbox);
        }
        File message = File.createTempFile("mail_", ".txt", outbox);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(message), "UTF-8")) {
            w.write("To: " + to + "\nSubject: " + SUBJECT + "\n");
            if (attachment != null) {
                w.write("Attachment: " + attachment.getAbsolutePath() + "\n");
            }
            w.write("\n" + body + "\n");
        }
    }
}
