// Stand-in for the update SDK's update-info bean (com.b.a.a.b_2): where the new version is
// and whether it is on Google Play.
package com.b.a.a;

public class b_2 {
    private final String url;
    private final boolean googlePlay;

    public b_2(String url, boolean isGooglePlay) {
        this.url = url;
        this.googlePlay = isGooglePlay;
    }

    public String getUrl() {
        return url;
    }

    public boolean isGooglePlay() {
        return googlePlay;
    }
}
