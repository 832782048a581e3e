/*
 * Each AdView builds its own AssetController and JavaScript bridge in init, which every
 * constructor runs. A load stores the bytes as index.html and loads the URL the controller
 * returns; the WebViewClient then turns page events into onReady or onFail, and script calls
 * through the bridge are moved to the main thread before they reach the listener. While
 * EbzFullscreenActivity shows the view it registers itself here, which is what lets notifyClose
 * end it.
 */
package com.belvabex.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvabex.sdk.controller.AssetController;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * WebView that shows one creative. A creative from the ad server is stored by the view's
 * AssetController and loaded from the local AdHttpServer. The page tells the listener to expand,
 * close or unlock a reward through the "ebz" JavaScript interface.
 */
public class AdView extends WebView {

    public enum PlacementAdType { PlacementAdTypeBanner, PlacementAdTypeInterstitial }

    public enum AdType { AdTypeHTML, AdTypeMRAID }

    public interface AdViewListener {
        boolean onFail();
        boolean onReady();
        boolean handleExpand();
        boolean onExpand();
        boolean onExpandClose();
        boolean onResize();
        boolean onResizeClose();
        boolean onEventFired();
        void handleRequest(String url);
        boolean onDisplayFullscreen();
        boolean onCloseFullscreen();
        boolean onRewardUnlocked();
    }

    private static String LOG_TAG = "AdView";
    private static final String CREATIVE_FILE = "index.html";

    /**
     * Bound to the main looper, so bridge calls, which WebView makes on its own background thread,
     * reach the listener on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdViewListener mListener;
    private AssetController mAssetController;
    private PlacementAdType mPlacementAdType;
    private AdType mAdType = AdType.AdTypeHTML;
    private Activity mFullscreenActivity;
    /**
     * True once an error arrived for the page now loading; reset when a page starts.
     */
    private boolean mFailed;

    public AdView(Context context) {
        this(context, (AdViewListener) null);
    }

    public AdView(Context context, AdViewListener adViewListener) {
        super(context);
        mListener = adViewListener;
        init(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mAssetController = new AssetController(this, context);
        getSettings().setJavaScriptEnabled(true);
        // Exposed to the page as window.ebz, so a creative calls ebz.expand(), ebz.close() or
        // ebz.reward().
        addJavascriptInterface(new JsInterface(), "ebz");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page clears an earlier failure, so a retry can report ready.
                mFailed = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(LOG_TAG, "Creative failed to load: " + failingUrl + " " + description);
                mFailed = true;
                if (mListener != null) mListener.onFail();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Ready is reported only if no error came since the page started; an error
                // followed by a finish without a new start gives onFail alone.
                if (!mFailed && mListener != null) mListener.onReady();
            }
        });
    }

    /** Calls from the creative's script; they arrive off the main thread. */
    public class JsInterface {
        @JavascriptInterface
        public void expand() {
            mMainHandler.post(() -> { if (mListener != null) mListener.handleExpand(); });
        }

        @JavascriptInterface
        public void close() {
            // notifyClose does nothing unless a fullscreen activity is set, so close from a banner
            // that is not expanded has no effect.
            mMainHandler.post(AdView.this::notifyClose);
        }

        @JavascriptInterface
        public void reward() {
            mMainHandler.post(() -> { if (mListener != null) mListener.onRewardUnlocked(); });
        }
    }

    public void setAdViewListener(AdViewListener adViewListener) {
        mListener = adViewListener;
    }

    public AdViewListener getAdViewListener() {
        return mListener;
    }

    public void setCurrentPlacementAdType(PlacementAdType placementAdType) {
        mPlacementAdType = placementAdType;
    }

    public PlacementAdType getCurrentPlacementAdType() {
        return mPlacementAdType;
    }

    public void setCurrentAdType(AdType adType) {
        mAdType = adType;
    }

    /** Stores the creative under the ad folder and loads it from the local ad server. */
    public void loadData(byte[] data) {
        try {
            // A failed write goes to onFail and nothing is loaded.
            loadUrl(mAssetController.writeToDiskWrap(new ByteArrayInputStream(data), CREATIVE_FILE, true, null, null, null));
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not store the creative", e);
            if (mListener != null) mListener.onFail();
        }
    }

    public void setViewable(boolean viewable) {
        // Sets a page global, e.g. window.ebzViewable = true;, that the creative's script can
        // read.
        injectJavaScript("window.ebzViewable = " + viewable + ";");
    }

    /** Runs on the view's thread, whatever thread calls it. */
    public void injectJavaScript(String js) {
        post(() -> evaluateJavascript(js, null));
    }

    /** Set by EbzFullscreenActivity while it shows this view. */
    public void setFullscreenActivity(Activity activity) {
        mFullscreenActivity = activity;
    }

    public void notifyClose() {
        if (mFullscreenActivity != null) {
            mFullscreenActivity.finish();
        }
    }
}
