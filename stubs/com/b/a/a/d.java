// Stand-in for the ad SDK's shrunk HTTP response handler subclass that EbzInterstitial passes to getAd.
package com.b.a.a;

public abstract class d extends c {
}
