/*
 * Runs a banner and an interstitial end to end, printing each listener call and each loaded URL.
 */
package com.belvabex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import com.belvabex.sdk.interfaces.EbzBanner;
import com.belvabex.sdk.interfaces.EbzInterstitial;
import com.belvabex.sdk.view.AdView;

import org.junit.Test;

/**
 * A banner and an interstitial on the ad server stand-in, in the started app.
 * Run: mvn -q test -Dtest=Example
 */
public class Example extends AdTestBase {

    /**
     * Printing replaces recording, so calls stays empty.
     */
    @Override
    protected void add(String call) {
        System.out.println(call);
    }

    @Test
    public void run() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        // Attached to the activity at 320 by 50 pixels.
        activity.addContentView(container, new FrameLayout.LayoutParams(320, 50));
        EbzBanner banner = new EbzBanner(activity, container, "example-banner");
        banner.setListener(new Recorder("banner"));
        EbzInterstitial interstitial = new EbzInterstitial(activity, "example-interstitial");
        interstitial.setListener(new Recorder("interstitial"));
        AdView bannerView = (AdView) container.getChildAt(0);
        AdView interstitialView = viewOf(interstitial);

        banner.load();
        interstitial.load();
        for (AdView view : new AdView[] {bannerView, interstitialView}) {
            await(() -> shadowOf(view).getLastLoadedUrl() != null);
            System.out.println("loading " + shadowOf(view).getLastLoadedUrl());
            // Robolectric runs no page, so each view is told its page finished.
            pageFinished(view);
        }

        // Expands the banner without a page call, then Back at once puts it back in its container.
        banner.handleExpand();
        startFullscreen(shadowOf(activity).getNextStartedActivity()).onBackPressed();
        interstitial.show();
        startFullscreen(shadowOf(activity).getNextStartedActivity());
        System.out.println("interstitial visible: " + interstitial.isVisible());
        // Ends the interstitial's fullscreen the way a page close would.
        interstitialView.notifyClose();
    }
}
