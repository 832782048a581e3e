/*
 * Each test gets a fresh ad server, with the SDK's base URL pointed at it, and a started app
 * activity; the server stops after the test. The helpers drive what Robolectric does not: await
 * runs the main looper until a condition holds, pageFinished and page play the WebView's page
 * side, and Recorder logs each listener call as name.call in calls for tests to compare.
 */
package com.belvabex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvabex.sdk.activities.EbzFullscreenActivity;
import com.belvabex.sdk.adserver.EbzAdServerClient;
import com.belvabex.sdk.interfaces.EbzBanner;
import com.belvabex.sdk.interfaces.EbzError;
import com.belvabex.sdk.interfaces.EbzInterstitial;
import com.belvabex.sdk.view.AdView;
import com.belvabex.server.AdServerStandIn;
import com.lansaria.Seejees.MainActivity;
import com.lansaria.Seejees.TestApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The app started; the ad server stand-in started and set as the ad server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {

    /**
     * Copy-on-write, so await can read it from the test thread while calls are being added.
     */
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    protected AdServerStandIn server;
    protected MainActivity activity;

    @Before
    public void startServerAndApp() throws Exception {
        server = new AdServerStandIn();
        server.start();
        // Set before the app starts, so any ad request the app makes goes to this server.
        EbzAdServerClient.setBaseUrl(server.getBaseUrl());
        activity = TestApp.start().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s; each round runs the main looper's queued tasks,
        // where the SDK's posted listener calls land, and the final check fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the WebView does once it has loaded the page (Robolectric's WebView runs no pages). */
    protected static void pageFinished(AdView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    protected static AdView.JsInterface page(AdView view) {
        return (AdView.JsInterface) shadowOf(view).getJavascriptInterface("ebz");
    }

    protected static AdView viewOf(EbzInterstitial ad) {
        // Ids 0 to 999 are scanned for the view whose listener is this ad object; null if none
        // matches.
        for (int i = 0; i < 1000; i++) {
            AdView view = EbzInterstitial.getInterstitialAdView(i);
            if (view != null && view.getAdViewListener() == ad) return view;
        }
        return null;
    }

    protected EbzFullscreenActivity startFullscreen(Intent intent) {
        return Robolectric.buildActivity(EbzFullscreenActivity.class, intent).setup().get();
    }

    /**
     * Example overrides this to print calls instead of recording them.
     */
    protected void add(String call) {
        calls.add(call);
    }

    protected class Recorder implements EbzBanner.EbzBannerListener, EbzInterstitial.EbzInterstitialListener {
        private final String name;
        protected Recorder(String name) { this.name = name; }
        /**
         * Records e.g. banner.onExpand and returns true for every call.
         */
        private boolean on(String call) { add(name + "." + call); return true; }

        public boolean onLoadFail(EbzError error) { return on("onLoadFail " + error); }
        public boolean onLoadSuccess() { return on("onLoadSuccess"); }
        public boolean onExpand() { return on("onExpand"); }
        public boolean onClose() { return on("onClose"); }
        public boolean onDisplayFullscreen() { return on("onDisplayFullscreen"); }
        public boolean onCloseFullscreen() { return on("onCloseFullscreen"); }
        public boolean onRewardUnlocked() { return on("onRewardUnlocked"); }
    }
}
