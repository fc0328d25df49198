package cleaner.brk.security5.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class AppConstants {
    /** Messaging, gallery and social apps recommended for locking. */
    public static final Collection<String> PRIVACY_APP_PACKAGES = new HashSet<String>(Arrays.asList(
            "com.whatsapp", "com.facebook.katana", "com.facebook.orca", "com.instagram.android",
            "com.twitter.android", "com.snapchat.android", "org.telegram.messenger", "com.tencent.mm",
            "jp.naver.line.android", "com.viber.voip", "com.skype.raider", "com.kakao.talk",
            "com.google.android.gm", "com.google.android.apps.messaging", "com.android.mms",
            "com.google.android.apps.photos", "com.android.gallery3d", "com.sec.android.gallery3d",
            "com.miui.gallery"));

    /** Height in px of a home card's content: the screen below the status and title bars. */
    public static final int CONTENT_HEIGHT = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(80);

    /** Height in px of the header above a home card's list, and the scroll distance that collapses it. */
    public static final int LIST_HEIGHT = CONTENT_HEIGHT * 3 / 5;
}
