/*
 * Moves an AdView out of its layout into this activity, full screen, and puts it back when the
 * activity finishes. onCreate looks the view up by the intent's id, takes it from its parent while
 * remembering the slot, registers itself with the view so that notifyClose can end it, and tells
 * the listener it expanded or went full screen. finish undoes each step and sends the matching
 * close call.
 */
package com.belvabex.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;

import com.belvabex.sdk.interfaces.EbzBanner;
import com.belvabex.sdk.interfaces.EbzInterstitial;
import com.belvabex.sdk.view.AdView;

/**
 * Shows a banner's (type 0) or an interstitial's (type 1) AdView full screen. On close, Back or
 * the view's notifyClose, the view goes back to where it was.
 */
public class EbzFullscreenActivity extends Activity {

    /**
     * Type 0, the default, means banner; any other value is treated as an interstitial.
     */
    public static final String EBZ_FULLSCREEN_TYPE = "EBZ_FULLSCREEN_TYPE";
    public static final String EBZ_AD_VIEW_ID = "EBZ_AD_VIEW_ID";
    public static final String EBZ_ORIENTATION_LOCK = "EBZ_ORIENTATION_LOCK";

    private AdView mAdView;
    private boolean mBanner;
    private ViewGroup mParent;
    private int mIndex;
    private ViewGroup.LayoutParams mParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mBanner = intent.getIntExtra(EBZ_FULLSCREEN_TYPE, 0) == 0;
        int adViewId = intent.getIntExtra(EBZ_AD_VIEW_ID, -1);
        mAdView = mBanner ? EbzBanner.getBannerAdView(adViewId) : EbzInterstitial.getInterstitialAdView(adViewId);
        // An unknown id, the -1 default included, leaves nothing to show, so the activity ends at
        // once through super.finish and skips the restore in finish.
        if (mAdView == null) {
            super.finish();
            return;
        }

        // 1 locks portrait, 2 locks landscape, and any other value leaves the orientation free.
        int lock = intent.getIntExtra(EBZ_ORIENTATION_LOCK, 0);
        setRequestedOrientation(lock == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : lock == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        mParent = (ViewGroup) mAdView.getParent();
        // A view can have only one parent, so it leaves its layout first; its index and layout
        // params let finish put it back in the same slot, e.g. index 0 of a banner's container.
        if (mParent != null) {
            mIndex = mParent.indexOfChild(mAdView);
            mParams = mAdView.getLayoutParams();
            mParent.removeView(mAdView);
        }
        setContentView(mAdView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        mAdView.setFullscreenActivity(this);

        AdView.AdViewListener listener = mAdView.getAdViewListener();
        if (listener != null) {
            if (mBanner) {
                listener.onExpand();
            } else {
                listener.onDisplayFullscreen();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        if (mAdView != null) {
            AdView adView = mAdView;
            // Cleared first, so a repeated finish call skips the restore and the listener call.
            mAdView = null;
            adView.setFullscreenActivity(null);
            ((ViewGroup) adView.getParent()).removeView(adView);
            // A view that had no parent before stays detached.
            if (mParent != null) {
                mParent.addView(adView, mIndex, mParams);
            }

            AdView.AdViewListener listener = adView.getAdViewListener();
            if (listener != null) {
                if (mBanner) {
                    listener.onExpandClose();
                } else {
                    listener.onCloseFullscreen();
                }
            }
        }
        super.finish();
    }
}
