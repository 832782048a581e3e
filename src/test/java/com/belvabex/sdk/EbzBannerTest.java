/*
 * Drives EbzBanner against the test ad server: the request parameters, the stored creative and its
 * local URL, the expand-and-back round trip through EbzFullscreenActivity, collection of dropped
 * ads, and each load failure mapped to its EbzError.
 */
package com.belvabex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belvabex.sdk.activities.EbzFullscreenActivity;
import com.belvabex.sdk.adserver.EbzAdServerClient;
import com.belvabex.sdk.interfaces.EbzBanner;
import com.belvabex.sdk.interfaces.EbzInterstitial;
import com.belvabex.sdk.view.AdView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class EbzBannerTest extends AdTestBase {

    @Test
    public void loadsStoresExpandsAndComesBack() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        // Keywords given as an array reach the server joined with commas, as cars,news.
        EbzBanner banner = new EbzBanner(activity, container, "top", new String[] {"cars", "news"});
        banner.setListener(new Recorder("banner"));
        AdView view = (AdView) container.getChildAt(0);
        banner.load();
        // Load completes later, so the test waits until the view has been given a URL.
        await(() -> shadowOf(view).getLastLoadedUrl() != null);

        Map<String, String> sent = server.getRequests().get(0);
        var metrics = activity.getResources().getDisplayMetrics();
        assertEquals("PlacementAdTypeBanner", sent.get("tagType"));
        assertEquals("top", sent.get("tag"));
        assertEquals("false", sent.get("incentivized"));
        assertEquals("com.lansaria.Seejees", sent.get("appId"));
        // Width, height and density are compared as one string, e.g. 1080x1920@480, against the
        // display metrics.
        assertEquals(metrics.widthPixels + "x" + metrics.heightPixels + "@" + metrics.densityDpi,
                sent.get("screenWidth") + "x" + sent.get("screenHeight") + "@" + sent.get("screenScale"));
        assertEquals(activity.getResources().getConfiguration().locale.toString(), sent.get("locale"));
        assertEquals("cars,news", sent.get("keywords"));
        assertTrue(sent.keySet().containsAll(Arrays.asList("sdkVersion", "appVersion", "deviceModel",
                "applicationDeviceFamily", "deviceType", "osVersion", "network", "supportedOrientations",
                "country", "carrier", "location")));

        String url = shadowOf(view).getLastLoadedUrl();
        // Loopback, any port, then /ad/, a 32-character lowercase hex folder and index.html.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/ad/[0-9a-f]{32}/index\\.html"));
        // The URL path joined to the files folder must hold the stored creative, so the served
        // path maps onto the files folder.
        File stored = new File(activity.getFilesDir(), URI.create(url).getPath());
        assertTrue(new String(Files.readAllBytes(stored.toPath())).contains("Ad: top"));

        // isLoaded stays false until the page reports finished; onLoadSuccess is then the only
        // call.
        assertFalse(banner.isLoaded());
        pageFinished(view);
        assertTrue(banner.isLoaded());
        assertEquals(List.of("banner.onLoadSuccess"), calls);

        // expand from the page reaches handleExpand, which starts EbzFullscreenActivity with type
        // 0 and an id that maps back to this same view.
        page(view).expand();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra(EbzFullscreenActivity.EBZ_FULLSCREEN_TYPE, -1));
        assertSame(view, EbzBanner.getBannerAdView(intent.getIntExtra(EbzFullscreenActivity.EBZ_AD_VIEW_ID, -1)));
        ActivityController<EbzFullscreenActivity> controller = Robolectric.buildActivity(EbzFullscreenActivity.class, intent).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
        assertSame(view, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0));
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A turn to landscape must not break the Back step that follows.
        controller.configurationChange(turned);

        EbzFullscreenActivity fullscreen = controller.get();
        // Back finishes the activity and the view is back at index 0 of its container, with
        // onExpand then onClose recorded.
        fullscreen.onBackPressed();
        assertTrue(fullscreen.isFinishing());
        assertSame(view, container.getChildAt(0));
        assertEquals(List.of("banner.onLoadSuccess", "banner.onExpand", "banner.onClose"), calls);
    }

    @Test
    public void droppedAdsCanBeCollected() throws Exception {
        // Only weak references are kept; up to 50 rounds of idling and GC must clear both, so
        // nothing the SDK holds keeps an unused ad alive.
        WeakReference<EbzBanner> banner = new WeakReference<>(new EbzBanner(activity, new FrameLayout(activity), "top"));
        WeakReference<EbzInterstitial> interstitial = new WeakReference<>(new EbzInterstitial(activity, "mid"));
        for (int i = 0; i < 50 && (banner.get() != null || interstitial.get() != null); i++) {
            ShadowLooper.idleMainLooper();
            System.gc();
            Thread.sleep(10);
        }
        assertNull(banner.get());
        assertNull(interstitial.get());
    }

    @Test
    public void loadFailures() throws Exception {
        // A null container is expected to fail with ExceptionInInitializerError.
        assertThrows(ExceptionInInitializerError.class, () -> new EbzBanner(activity, null, "top"));
        FrameLayout container = new FrameLayout(activity);
        // An empty tag gets no ad (EbzNoAdsAvailable), a wrong server path gives EbzAdServerError,
        // and no active network gives EbzNetworkError.
        EbzBanner banner = new EbzBanner(activity, container, "");
        banner.setListener(new Recorder("banner"));
        AdView view = (AdView) container.getChildAt(0);

        banner.load();
        await(() -> calls.size() == 1);
        EbzAdServerClient.setBaseUrl(server.getBaseUrl() + "/missing");
        banner.load();
        await(() -> calls.size() == 2);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        banner.load();
        // A WebView error followed by a finish with no new page start leaves mFailed set, so only
        // EbzAdFailsToLoad follows and the banner stays not loaded.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "unreachable", "http://127.0.0.1:1/");
        pageFinished(view);
        assertEquals(List.of("banner.onLoadFail EbzNoAdsAvailable", "banner.onLoadFail EbzAdServerError",
                "banner.onLoadFail EbzNetworkError", "banner.onLoadFail EbzAdFailsToLoad"), calls);
        assertFalse(banner.isLoaded());

        String forced = server.getBaseUrl() + "/creative.html";
        // A forced creative URL is loaded as is while the server still holds one recorded request;
        // finally clears the static setting so later loads behave normally.
        EbzBanner.forceCreativeUrl(forced);
        try {
            banner.load();
        } finally {
            EbzBanner.forceCreativeUrl(null);
        }
        assertEquals(forced, shadowOf(view).getLastLoadedUrl());
        assertEquals(1, server.getRequests().size());
    }
}
