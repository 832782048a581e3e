/*
 * Prepares an InterstitialAdView that is not attached to any layout, loads a creative from an
 * EbzAdServerClient into it, and shows it by starting a fullscreen activity with type 1 and the
 * view's id. As in the banner, each view is registered in a static map under a new id, and
 * getInterstitialAdView resolves that id back to the view. The state runs as load, then onReady
 * setting loaded, then show, then onDisplayFullscreen setting visible, then onCloseFullscreen
 * clearing both flags, so each loaded ad can be shown once. Reward options are stored on the
 * server client and only read back through it. View callbacks are forwarded to an optional
 * EbzInterstitialListener.
 */
package com.belvabex.sdk.interfaces;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvabex.sdk.activities.EbzFullscreenActivity;
import com.belvabex.sdk.adserver.EbzAdServerClient;
import com.belvabex.sdk.adserver.EbzRewardInfo;
import com.belvabex.sdk.view.AdView;
import com.belvabex.sdk.view.InterstitialAdView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;

public class EbzInterstitial implements AdView.AdViewListener {

    public interface EbzInterstitialListener {
        boolean onLoadFail(EbzError error);
        boolean onLoadSuccess();
        boolean onDisplayFullscreen();
        boolean onCloseFullscreen();
        boolean onRewardUnlocked();
    }

    // static state
    private static String LOG_TAG = "EbzInterstitial";

    /**
     * Shared by all interstitials and keyed by the id as a string. An entry leaves only when
     * finalize runs; views are held weakly so that it can, and the map is concurrent because the
     * finalizer runs on its own thread.
     */
    private static Map<String, WeakReference<InterstitialAdView>> mInterstitialAdViews = new ConcurrentHashMap<>();
    /**
     * Incremented once per constructed interstitial and never decremented, so ids follow creation
     * order starting at 0.
     */
    private static int mInterstitialAdViewIdNext = 0;

    /**
     * Static and separate from the banner's own field; a non-empty value makes every interstitial
     * load this URL instead of asking the server.
     */
    private static String mForceCreativeUrl = null;

    // current state
    private InterstitialAdView mCurrentInterstitialAdView = null;
    private int mCurrentAdViewId;
    private Context mCurrentContext;
    private EbzAdServerClient mAdServerClient;
    private EbzInterstitialListener mListener;
    private Intent mFullscreenIntent;

    private boolean loaded = false;
    private boolean visible = false;

    /**
     * With the counter at 3, the view is stored under "3", this instance keeps id 3, and the
     * counter becomes 4.
     */
    private void addCurrentAdView(InterstitialAdView adView) {
        mCurrentAdViewId = mInterstitialAdViewIdNext;
        mInterstitialAdViews.put(Integer.toString(mCurrentAdViewId), new WeakReference<>(adView));
        mInterstitialAdViewIdNext++;
    }

    /**
     * Removes the single entry keyed by this instance's id string, if it is still there.
     */
    private void deleteCurrentAdView() {
        Iterator it = mInterstitialAdViews.entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry) it.next();

            if (pair.getKey().equals(Integer.toString(mCurrentAdViewId))) {
                it.remove();
            }
        }
    }

    /**
     * After this runs, looking up the id returns null.
     */
    @Override
    protected void finalize() throws Throwable {
        deleteCurrentAdView();

        super.finalize();
    }

    /**
     * No container is taken: the view only gets full-size layout params, and the listener is
     * attached through a setter. It is registered before the Intent is built so the Intent carries
     * a valid id.
     */
    public EbzInterstitial(Context context, String placementId) {
        mCurrentContext = context;

        mCurrentInterstitialAdView = new InterstitialAdView(context);
        mCurrentInterstitialAdView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        mCurrentInterstitialAdView.setKeepScreenOn(true);
        mCurrentInterstitialAdView.setAdViewListener(this);

        addCurrentAdView(mCurrentInterstitialAdView);

        mAdServerClient = new EbzAdServerClient(mCurrentContext, placementId, mCurrentInterstitialAdView.getCurrentPlacementAdType());

        mFullscreenIntent = new Intent(context, EbzFullscreenActivity.class);
        // Type 1 marks an interstitial, where the banner uses 0.
        mFullscreenIntent.putExtra(EbzFullscreenActivity.EBZ_FULLSCREEN_TYPE, 1);
        mFullscreenIntent.putExtra(EbzFullscreenActivity.EBZ_AD_VIEW_ID, mCurrentAdViewId);
    }

    public EbzInterstitial(Context context, String placementId, String keywords[]) {
        this(context, placementId);

        setKeywords(keywords);
    }

    /**
     * The rewarded flag is set on the client only after the base constructor has created it.
     */
    public EbzInterstitial(Context context, String placementId, boolean rewardEnabled) {
        this(context, placementId);

        mAdServerClient.setRewarded(rewardEnabled);
    }

    /**
     * Chains through the rewarded constructor first, so both the reward flag and the keywords end
     * up on the same client.
     */
    public EbzInterstitial(Context context, String placementId, boolean rewardEnabled, String keywords[]) {
        this(context, placementId, rewardEnabled);

        setKeywords(keywords);
    }

    public static void forceCreativeUrl(String creativeUrl) {
        EbzInterstitial.mForceCreativeUrl = creativeUrl;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isVisible() {
        return visible;
    }

    public static InterstitialAdView getInterstitialAdView(int adViewId) {
        WeakReference<InterstitialAdView> view = mInterstitialAdViews.get(Integer.toString(adViewId));
        return view == null ? null : view.get();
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

    public boolean isRewardEnabled() {
        // Answered by the client, so it reflects whatever setRewarded stored there.
        return mAdServerClient.isRewarded();
    }

    public void setRewardInfo(String userId) {
        // Forwarded without checking the reward flag, unlike the two-argument form below.
        mAdServerClient.setRewardInfo(userId);
    }

    public void setRewardInfo(String userId, boolean skipReward) {
        // With reward disabled nothing is stored and only an error is logged.
        if (isRewardEnabled()) {
            mAdServerClient.setRewardInfo(userId, skipReward);
        } else {
            Log.e(LOG_TAG, "Please enable reward first");
        }
    }

    public EbzRewardInfo getRewardInfo() {
        return mAdServerClient.getRewardInfo();
    }

    /**
     * Clears loaded so show refuses until the new creative is ready. If an ad is on screen it is
     * told to close first, and visible itself is not cleared here.
     */
    public void load() {
        loaded = false;

        if (visible) {
            mCurrentInterstitialAdView.notifyClose();
        }

        // A forced URL returns early, so no server request is made and no listener call happens
        // here.
        if (mForceCreativeUrl != null && mForceCreativeUrl.length() > 0) {
            mCurrentInterstitialAdView.loadUrl(mForceCreativeUrl);
            return;
        }

        if (! mAdServerClient.getAd(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // orientation lock: 0 = none, 1 = portrait, 2 = landscape
                int orientation = 0;

                try {
                    // The last orientation header wins, and unknown values keep the earlier value;
                    // "portrait" gives 1.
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

                    // Updated before the body is checked, so the next show uses the lock from this
                    // response.
                    mFullscreenIntent.putExtra(EbzFullscreenActivity.EBZ_ORIENTATION_LOCK, orientation);

                    // An empty body is reported as no ads. A non-empty one is loaded, and the
                    // result comes back through onReady or onFail.
                    if (response.length > 0) {
                        String handlerResponse = new String(response, "UTF-8");
                        Log.i(LOG_TAG, "response body:  " + handlerResponse);

                        mCurrentInterstitialAdView.loadData(response);
                    } else {
                        Log.w(LOG_TAG, "no ads available");

                        if (mListener != null) {
                            mListener.onLoadFail(EbzError.EbzNoAdsAvailable);
                        }
                    }

                } catch (Exception e) {
                    // Any exception while reading headers or loading the body is reported as a bad
                    // response.
                    e.printStackTrace();

                    if (mListener != null) {
                        mListener.onLoadFail(EbzError.EbzAdServerBadResponse);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                // All HTTP failures are reported the same way, whatever the status.
                if (mListener != null) {
                    mListener.onLoadFail(EbzError.EbzAdServerError);
                }

            }
        }) ) {
            // getAd returned false, so no request is pending and the error is reported at once.
            if (mListener != null) {
                mListener.onLoadFail(EbzError.EbzNetworkError);
            }
        }

    }

    public void show() {
        // Launches only when loaded and not visible. visible becomes true only in
        // onDisplayFullscreen, not at this point.
        if (loaded && (! visible) ) {
            mCurrentContext.startActivity(mFullscreenIntent);
        } else if (visible) {
            Log.i(LOG_TAG, "The interstitial view is already visible.");
        } else {
            Log.e(LOG_TAG, "The interstitial view is not loaded.");
        }

    }

    public void setListener(EbzInterstitialListener listener) {
        mListener = listener;
    }

    /*
     * AdViewListener functions
     */

    public boolean onFail() {
        // Returns the listener's result, or false when no listener is set.
        Log.w(LOG_TAG, "Failed to load the format");

        if (mListener != null)
            return mListener.onLoadFail(EbzError.EbzAdFailsToLoad);

        return false;
    }

    public boolean onReady() {
        // Unlike the banner, the view's viewable state is not changed here.
        loaded = true;

        if (mListener != null)
            return mListener.onLoadSuccess();

        return false;
    }

    public boolean handleExpand() {
        // The expand, resize and event callbacks through handleRequest do nothing for an
        // interstitial and return false.
        return false;
    }

    public boolean onExpand() {
        return false;
    }

    public boolean onExpandClose() {
        return false;
    }

    public boolean onResize() {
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
        // Makes show log and return instead of launching again while the ad is displayed.
        visible = true;

        if (mListener != null)
            return mListener.onDisplayFullscreen();

        return false;
    }

    public boolean onCloseFullscreen() {
        // Clearing loaded as well means a closed ad cannot be shown again until another load
        // reaches onReady.
        visible = false;
        loaded = false;

        if (mListener != null)
            return mListener.onCloseFullscreen();

        return false;
    }

    public boolean onRewardUnlocked() {
        // Passes the unlock to the listener only; no local state changes.
        if (mListener != null)
            return mListener.onRewardUnlocked();

        return false;
    }

}
