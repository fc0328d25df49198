package cleaner.brk.security5.ads;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Requests the ad of one screen into the host's AdMob container. The host supplies containers,
 * keys, layouts, geometry and callbacks. Only AdMob is used. A request is made at most once per
 * refresh interval, unless forced. The Mobile Ads library reports no fill to this class, so no
 * ad is ever held: onAdLoaded and onAdShow are not called and performClick finds nothing to click.
 */
public class NativeAdManager {

    public interface AdViewHost {
        FrameLayout getAdmobContainerView();

        LinearLayout getFbContainerView();

        int getFbViewRes();

        int getAdmobViewRes(int admobType, boolean isApp);

        String getAdmobKey();

        String getFbKey();

        int getAdmobWidth();

        int getAdmobHeight();

        int getAdmobType();

        void onAdLoaded();

        void onAdShow();

        void onAdClicked(boolean isTag);

        void onRefreshClicked();

        boolean isBanner();

        boolean shouldLogClickTime();

        int getMediaViewPaddingLeft();

        int getMediaViewPaddingRight();

        int getMediaViewHeight();

        int getAdViewMarginLeft();

        int getAdViewMarginRight();

        int getAdViewPaddingLeft();

        int getAdViewPaddingTop();

        int getAdViewPaddingRight();

        int getAdViewPaddingBottom();

        int getBgColor();

        Drawable getBgDrawable();

        ImageView getSmallIconView();
    }

    private final AdViewHost host;
    private AdView adView;
    private long refreshInterval;
    private boolean refreshWhenClicked;
    private long lastRequestTime = -1;

    public NativeAdManager(AdViewHost host) {
        this.host = host;
    }

    public void setRefreshInterval(long millis) {
        refreshInterval = millis;
    }

    public void setRefreshWhenClicked(boolean refresh) {
        refreshWhenClicked = refresh;
    }

    public void refreshAD() {
        forceRefreshAD(false);
    }

    /**
     * @param force request even if the refresh interval has not passed since the last request
     */
    public void forceRefreshAD(boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (!force && lastRequestTime >= 0 && now - lastRequestTime < refreshInterval) {
            return;
        }
        // getAdmobType() is 0 when the host has no AdMob key.
        if (host.getAdmobType() == 0) {
            return;
        }
        FrameLayout container = host.getAdmobContainerView();
        if (container == null) {
            return;
        }
        lastRequestTime = now;
        if (adView == null) {
            adView = new AdView(container.getContext());
            container.addView(adView, new FrameLayout.LayoutParams(host.getAdmobWidth(), host.getAdmobHeight()));
        }
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Forwards a click to the ad view. Returns true if the ad handled it.
     */
    public boolean performClick() {
        if (adView == null || !adView.performClick()) {
            return false;
        }
        host.onAdClicked(false);
        if (refreshWhenClicked) {
            forceRefreshAD(true);
        }
        return true;
    }
}
