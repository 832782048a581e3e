// Stand-in for Audience Network's banner size.
package com.facebook.ads;

public final class AdSize {

    public static final AdSize BANNER_320_50 = new AdSize();
}
