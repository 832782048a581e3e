// Stand-in for Flurry's ads: no network. A fetch succeeds for a non-empty ad space once ads are
// initialised and a session is open; a fetched ad is displayed as a view in the given container
// (top, bottom or filling it). Answers are posted to the main looper.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAds {

    private static FlurryAdListener listener;
    private static boolean initialized;
    private static boolean testAds;
    private static final Map<String, FlurryAdSize> fetched = new HashMap<>();

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static void initializeAds(Context context) {
        initialized = true;
    }

    public static void enableTestAds(boolean enable) {
        testAds = enable;
    }

    public static void fetchAd(Context context, final String adSpace, ViewGroup container, FlurryAdSize size) {
        final boolean ok = canFetch(adSpace);
        if (ok) {
            fetched.put(adSpace, size);
        }
        post(() -> {
            if (ok) {
                listener.spaceDidReceiveAd(adSpace);
            } else {
                listener.spaceDidFailToReceiveAd(adSpace);
            }
        });
    }

    public static void displayAd(final Context context, final String adSpace, final ViewGroup container) {
        post(() -> {
            FlurryAdSize size = fetched.get(adSpace);
            if (size == null || container == null) {
                listener.onRenderFailed(adSpace);
            } else if (listener.shouldDisplayAd(adSpace, size == FlurryAdSize.FULLSCREEN ? FlurryAdType.TAKEOVER : FlurryAdType.BANNER)) {
                fetched.remove(adSpace);
                show(context, adSpace, container, size);
                listener.onRendered(adSpace);
            }
        });
    }

    /**
     * The timeout is ignored because nothing is fetched over a network, so the ad is placed in the
     * container before this returns.
     */
    public static boolean getAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size, long timeout) {
        if (!canFetch(adSpace) || container == null) {
            return false;
        }
        show(context, adSpace, container, size);
        return true;
    }

    private static boolean canFetch(String adSpace) {
        return initialized && FlurryAgent.session != null && adSpace != null && !adSpace.isEmpty();
    }

    private static void show(Context context, String adSpace, ViewGroup container, FlurryAdSize size) {
        TextView ad = new TextView(context);
        ad.setText(testAds ? "Test ad: " + adSpace : adSpace);
        boolean full = size == FlurryAdSize.FULLSCREEN;
        int gravity = full ? Gravity.FILL : size == FlurryAdSize.BANNER_TOP ? Gravity.TOP : Gravity.BOTTOM;
        container.removeAllViews();
        container.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                full ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                answer.run();
            }
        });
    }
}
