// Stand-in for the Google Mobile Ads interstitial (pre-20.0 API). It is a plain stand-in that never
// fills: isLoaded() is always false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // Never fills, so the unit is not used.
    }

    public void loadAd(AdRequest request) {
        // Never fills.
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Nothing is ever loaded, so there is nothing to show.
    }
}
