/*
 * Places a BannerAdView inside the caller's container, asks an EbzAdServerClient for a creative,
 * and hands the response body to the view, which reports back through the AdViewListener methods
 * here. Each banner registers its view in a static map under a new numeric id and puts that id in
 * a fullscreen Intent, while getBannerAdView turns an id back into its view. The loaded and
 * expanded flags gate handleExpand: load clears both, onReady sets loaded, and onExpand and
 * onExpandClose toggle expanded. Outcomes are passed on to an optional EbzBannerListener, and with
 * none set the callbacks return false.
 */
package com.belvabex.sdk.interfaces;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvabex.sdk.activities.EbzFullscreenActivity;
import com.belvabex.sdk.adserver.EbzAdServerClient;
import com.belvabex.sdk.view.AdView;
import com.belvabex.sdk.view.BannerAdView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;

public class EbzBanner implements AdView.AdViewListener {

    public interface EbzBannerListener {
        boolean onLoadFail(EbzError error);
        boolean onLoadSuccess();
        boolean onExpand();
        boolean onClose();
    }

    // static state
    private static String LOG_TAG = "EbzBanner";

    /**
     * Shared by every banner and keyed by the decimal string of an id. Views are held weakly, so
     * a dropped EbzBanner can be finalized, which removes its entry; the finalizer runs on its own
     * thread, hence the concurrent map.
     */
    private static Map<String, WeakReference<BannerAdView>> mBannerAdViews = new ConcurrentHashMap<>();
    /**
     * Incremented once per constructed banner and never decremented, so the first banner gets id
     * 0, the next 1, and so on.
     */
    private static int mBannerAdViewIdNext = 0;

    /**
     * Static, so a non-empty value makes the load of every banner skip the ad server and load this
     * URL instead; null or empty keeps the server path.
     */
    private static String mForceCreativeUrl = null;

    // current state
    private BannerAdView mCurrentBannerAdView = null;
    private int mCurrentAdViewId;
    private Context mCurrentContext;
    private EbzAdServerClient mAdServerClient;
    private EbzBannerListener mListener;
    private Intent mFullscreenIntent;

    private boolean loaded;
    private boolean expanded;

    public static void forceCreativeUrl(String creativeUrl) {
        mForceCreativeUrl = creativeUrl;
    }

    /**
     * Must run after mCurrentBannerAdView is created, or the map would hold a reference to null.
     * For example, with the counter at 0 the view is stored under "0" and the counter becomes 1.
     */
    private void addCurrentAdView() {
        mCurrentAdViewId = mBannerAdViewIdNext;
        mBannerAdViews.put(Integer.toString(mCurrentAdViewId), new WeakReference<>(mCurrentBannerAdView));
        mBannerAdViewIdNext++;
    }

    /**
     * Scans every entry and removes the one whose key is this banner's id string; ids are handed
     * out once, so at most one entry matches.
     */
    private void deleteCurrentAdView() {
        Iterator it = mBannerAdViews.entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry) it.next();

            if (pair.getKey().equals(Integer.toString(mCurrentAdViewId))) {
                it.remove();
            }
        }
    }

    /**
     * Runs when the collector reclaims this banner, after which getBannerAdView returns null for
     * its id.
     */
    @Override
    protected void finalize() throws Throwable {
        deleteCurrentAdView();

        super.finalize();
    }

    /**
     * Throws before any field or static state is touched when the container is null. The order
     * below matters: the id is assigned before it goes into the Intent, and the view exists before
     * the client reads its ad type.
     */
    public EbzBanner(Context context, ViewGroup adContainer, String placementId) {

        if (adContainer == null) {
            Log.e(LOG_TAG, "Ad container view is null");
            throw new ExceptionInInitializerError("Ad container view is null");
        }

        mCurrentContext = context;

        mCurrentBannerAdView = new BannerAdView(context, this);
        mCurrentBannerAdView.setKeepScreenOn(true);

        addCurrentAdView();

        adContainer.addView(mCurrentBannerAdView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        mAdServerClient = new EbzAdServerClient(mCurrentContext, placementId, mCurrentBannerAdView.getCurrentPlacementAdType());

        mFullscreenIntent = new Intent(mCurrentContext, EbzFullscreenActivity.class);
        // Type 0 marks a banner; interstitials use 1.
        mFullscreenIntent.putExtra(EbzFullscreenActivity.EBZ_FULLSCREEN_TYPE, 0);
        mFullscreenIntent.putExtra(EbzFullscreenActivity.EBZ_AD_VIEW_ID, mCurrentAdViewId);

    }

    /**
     * Keywords are applied after the base constructor so mAdServerClient already exists.
     */
    public EbzBanner(Context context, ViewGroup adContainer, String placementId, String keywords[]) {
        this(context, adContainer, placementId);

        setKeywords(keywords);
    }

    public void setPlacementTag(String placementTag) {
        mAdServerClient.setPlacementTag(placementTag);
    }

    public void forceCreativeId(String creativeId) {
        mAdServerClient.forceCreativeId(creativeId);
    }

    public void setKeywords(String keywords[]) {
        mAdServerClient.setKeywords(keywords);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Returns null both for an id that was never registered or has been removed, and for a view
     * already collected.
     */
    public static BannerAdView getBannerAdView(int adViewId) {
        WeakReference<BannerAdView> view = mBannerAdViews.get(Integer.toString(adViewId));
        return view == null ? null : view.get();
    }

    /**
     * Clearing the flags makes handleExpand refuse until the new creative reports onReady. A
     * forced URL returns early without any listener call.
     */
    public void load() {
        loaded = false;
        expanded = false;

        if (mForceCreativeUrl != null && mForceCreativeUrl.length() > 0) {
            mCurrentBannerAdView.loadUrl(mForceCreativeUrl);
            return;
        }

        if (! mAdServerClient.getAd(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // orientation lock: 0 = none, 1 = portrait, 2 = landscape
                int orientation = 0;

                try {
                    // The last orientation header wins, and any value other than landscape or
                    // portrait leaves the previous value; a single "landscape" header gives 2.
                    for (Header header : headers) {
                        if (header.getName().equals("protocol")) {
                            header.getValue();
                        } else if (header.getName().equals("orientation")) {
                            if (header.getValue().equals("landscape")) {
                                orientation = 2;
                            } else if (header.getValue().equals("portrait")) {
                                orientation = 1;
                            }
                        }
                    }

                    // Written before the body is checked, so even an empty response replaces the
                    // lock from an earlier load.
                    mFullscreenIntent.putExtra(EbzFullscreenActivity.EBZ_ORIENTATION_LOCK, orientation);

                    // An empty body counts as no ad. Otherwise success or failure arrives later
                    // through onReady or onFail.
                    if (response.length > 0) {
                        String handlerResponse = new String(response, "UTF-8");
                        Log.i(LOG_TAG, "response body:  " + handlerResponse);

                        mCurrentBannerAdView.loadData(response);
                    } else {
                        Log.w(LOG_TAG, "no ads available");

                        if (mListener != null) {
                            mListener.onLoadFail(EbzError.EbzNoAdsAvailable);
                        }
                    }

                } catch (Exception e) {
                    // Any exception in parsing or loading, such as null headers or an unsupported
                    // encoding, is reported as a bad response.
                    e.printStackTrace();

                    if (mListener != null) {
                        mListener.onLoadFail(EbzError.EbzAdServerBadResponse);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                // Every HTTP failure maps to one error, whatever the status code.
                if (mListener != null) {
                    mListener.onLoadFail(EbzError.EbzAdServerError);
                }

            }
        }) ) {
            // getAd returned false, so no request was sent and the failure is reported at once, on
            // the calling thread.
            if (mListener != null) {
                mListener.onLoadFail(EbzError.EbzNetworkError);
            }
        }

    }

    public void setListener(EbzBannerListener listener) {
        mListener = listener;
    }

    /*
     * AdViewListener functions
     */

    public boolean onFail() {
        // Returns the listener's answer, or false when no listener is set.
        Log.w(LOG_TAG, "Failed to load the format");

        if (mListener != null)
            return mListener.onLoadFail(EbzError.EbzAdFailsToLoad);

        return false;
    }

    /**
     * The view is made viewable only once its creative is ready.
     */
    public boolean onReady() {
        loaded = true;

        mCurrentBannerAdView.setViewable(true);

        if (mListener != null)
            return mListener.onLoadSuccess();

        return false;
    }

    public boolean handleExpand() {
        // Starts the fullscreen activity only when loaded and not expanded. expanded is not set
        // here but later in onExpand, and the log text below is shared with the interstitial.
        if (loaded && (! expanded) ) {
            mCurrentContext.startActivity(mFullscreenIntent);

            return true;
        } else if (expanded) {
            Log.i(LOG_TAG, "The interstitial view is already visible.");
        } else {
            Log.e(LOG_TAG, "The interstitial view is not loaded.");
        }

        return false;
    }

    public boolean onExpand() {
        // Blocks further handleExpand calls until onExpandClose clears it.
        expanded = true;

        if (mListener != null)
            return mListener.onExpand();

        return false;
    }

    public boolean onExpandClose() {
        expanded = false;

        if (mListener != null)
            return mListener.onClose();

        return false;
    }

    public boolean onResize() {
        // The callbacks from here on have no banner behaviour: each returns false, and
        // handleRequest ignores its URL.
        return false;
    }

    public boolean onResizeClose() {
        return false;
    }

    public boolean onEventFired() {
        return false;
    }

    public void handleRequest(String url) {
    }

    public boolean onDisplayFullscreen() {
        return false;
    }

    public boolean onCloseFullscreen() {
        return false;
    }

    public boolean onRewardUnlocked() {
        return false;
    }

}
