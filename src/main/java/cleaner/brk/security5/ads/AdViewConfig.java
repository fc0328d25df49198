/*
 * Default ad settings and callbacks handed to NativeAdManager through AdViewHost, with subclasses
 * overriding only what differs. Both ad containers are looked up in the root view given to the
 * constructor each time they are asked for. The banner flag picks the Facebook layout and the
 * height, 80 dp for banner and 250 dp otherwise. Padding, background and icon getters return -1, 0
 * or null as defaults, and the load, show, click and refresh callbacks are empty.
 */
package cleaner.brk.security5.ads;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cleaner.brk.security5.R;
import cleaner.brk.security5.util.StringUtils;
import cleaner.brk.security5.util.ScreenUtils;

/**
 * Description : 封装项目的AdView的各种可选设置.
 */

public class AdViewConfig implements NativeAdManager.AdViewHost {

    private View rootView;
    private String fbKey;// ad unit
    private String admobKey;
    private int admobType;
    private String unitTag;
    protected boolean banner;


    /**
     * Only stores the values; no view lookup happens until a getter is called.
     */
    public AdViewConfig(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
        this.rootView = rootView;
        this.fbKey = fbKey;
        this.admobKey = admobKey;
        this.admobType = admobType;
        this.unitTag = unitTag;
        this.banner = isBanner;
    }

    @Override
    public FrameLayout getAdmobContainerView() {
        // Returns null when the root view has no view with this id, as findViewById does.
        return rootView.findViewById(R.id.layout_admob);
    }

    @Override
    public LinearLayout getFbContainerView() {
        return rootView.findViewById(R.id.nativeAdContainer);
    }

    @Override
    public int getFbViewRes() {
        if (banner) {
            return R.layout.layout_facebook_ad_banner;
        }
        return R.layout.layout_facebook_ad_big_result;
    }

    @Override
    public int getAdmobViewRes(int admobType, boolean isApp) {
        if (isApp) {
            return R.layout.layout_admob_advanced_app_install_ad;
        }
        return R.layout.layout_admob_advanced_content_ad;
    }

    @Override
    public String getAdmobKey() {
        return admobKey;
    }

    @Override
    public String getFbKey() {
        return fbKey;
    }

    @Override
    public int getAdmobWidth() {
        return ScreenUtils.getScreenWidth();
    }

    @Override
    public int getAdmobHeight() {
        if (banner) {
            return ScreenUtils.dp2Px(80);
        }
        return ScreenUtils.dp2Px(250);
    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdShow() {

    }

    @Override
    public void onAdClicked(boolean isTag) {

    }

    @Override
    public boolean isBanner() {
        return banner;
    }


    @Override
    public boolean shouldLogClickTime() {
        return true;
    }

    @Override
    public int getAdmobType() {
        // An empty admob key gives type 0 whatever type was passed in; the two activities above
        // pass non-empty keys.
        if (StringUtils.isEmpty(admobKey)) {
            return 0;
        }
        return admobType;
    }

    @Override
    public void onRefreshClicked() {

    }

    @Override
    public int getMediaViewPaddingLeft() {
        return ScreenUtils.dp2Px(6);
    }

    @Override
    public int getMediaViewPaddingRight() {
        return ScreenUtils.dp2Px(6);
    }

    @Override
    public int getMediaViewHeight() {
        return 0;
    }

    @Override
    public int getAdViewMarginLeft() {
        return 0;
    }

    @Override
    public int getAdViewMarginRight() {
        return 0;
    }

    @Override
    public int getAdViewPaddingLeft() {
        return -1;
    }

    @Override
    public int getAdViewPaddingTop() {
        return -1;
    }

    @Override
    public int getAdViewPaddingRight() {
        return -1;
    }

    @Override
    public int getAdViewPaddingBottom() {
        return -1;
    }

    @Override
    public int getBgColor() {
        return -1;
    }

    @Override
    public Drawable getBgDrawable() {
        return null;
    }


    @Override
    public ImageView getSmallIconView() {
        return null;
    }
}
