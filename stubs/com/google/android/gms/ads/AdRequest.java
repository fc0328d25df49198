// Stand-in for the Google Mobile Ads request. It is a plain stand-in that never fills: the request
// carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
