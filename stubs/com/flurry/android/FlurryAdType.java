// Stand-in for Flurry's ad kinds, as passed to shouldDisplayAd.
package com.flurry.android;

public enum FlurryAdType {
    BANNER, TAKEOVER
}
