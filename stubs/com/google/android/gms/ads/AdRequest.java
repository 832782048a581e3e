// Stand-in for Google Mobile Ads' ad request; it carries no targeting.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
