/*
 * Drives EbzInterstitial through load, show and close, including a reload that ends the
 * fullscreen, and checks that reward info is sent only for incentivized ads.
 */
package com.belvabex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.belvabex.sdk.activities.EbzFullscreenActivity;
import com.belvabex.sdk.interfaces.EbzInterstitial;
import com.belvabex.sdk.view.AdView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class EbzInterstitialTest extends AdTestBase {

    private EbzFullscreenActivity loadAndShow(EbzInterstitial ad, AdView view) throws Exception {
        // Loading about:blank first gives a non-null last URL, so the await waits for the
        // creative's http URL rather than any earlier one.
        view.loadUrl("about:blank");
        ad.load();
        await(() -> shadowOf(view).getLastLoadedUrl().startsWith("http:"));
        pageFinished(view);
        ad.show();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra(EbzFullscreenActivity.EBZ_FULLSCREEN_TYPE, -1));
        return startFullscreen(intent);
    }

    @Test
    public void showsAndCloses() throws Exception {
        EbzInterstitial ad = new EbzInterstitial(activity, "level-end");
        ad.setListener(new Recorder("ad"));
        AdView view = viewOf(ad);
        // Show before any load starts no activity.
        ad.show();
        assertNull(shadowOf(activity).getNextStartedActivity());

        EbzFullscreenActivity fullscreen = loadAndShow(ad, view);
        assertTrue(ad.isVisible());
        assertSame(view, ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0));

        // Reloading with an empty tag while shown ends the fullscreen; the view had no parent
        // before, so it stays detached, and the failed load brings the count to 4.
        ad.setPlacementTag("");
        ad.load();
        assertTrue(fullscreen.isFinishing());
        assertFalse(ad.isVisible());
        assertNull(view.getParent());
        await(() -> calls.size() == 4);
        ad.setPlacementTag("level-end");

        fullscreen = loadAndShow(ad, view);
        // close from the page ends the fullscreen, after which the ad is neither visible nor
        // loaded.
        page(view).close();
        await(() -> !ad.isVisible());
        assertTrue(fullscreen.isFinishing());
        assertFalse(ad.isLoaded());
        assertEquals(List.of("ad.onLoadSuccess", "ad.onDisplayFullscreen", "ad.onCloseFullscreen",
                "ad.onLoadFail EbzNoAdsAvailable", "ad.onLoadSuccess", "ad.onDisplayFullscreen", "ad.onCloseFullscreen"), calls);
    }

    @Test
    public void rewarded() throws Exception {
        EbzInterstitial plain = new EbzInterstitial(activity, "plain");
        // Reward info is dropped on an ad not created as incentivized.
        plain.setRewardInfo("player-1", true);
        assertNull(plain.getRewardInfo());

        EbzInterstitial ad = new EbzInterstitial(activity, "bonus", true);
        ad.setRewardInfo("player-1", true);
        ad.setListener(new Recorder("ad"));
        AdView view = viewOf(ad);
        loadAndShow(ad, view);
        Map<String, String> sent = server.getRequests().get(0);
        assertEquals("true", sent.get("incentivized"));
        // rewardInfo carries name and autoComplete as JSON, as EbzRewardInfo builds it.
        JSONObject reward = new JSONObject(sent.get("rewardInfo"));
        assertEquals("player-1", reward.getString("name"));
        assertTrue(reward.getBoolean("autoComplete"));

        page(view).reward();
        await(() -> calls.contains("ad.onRewardUnlocked"));
        // Unlocking a reward leaves the ad on screen.
        assertTrue(ad.isVisible());
    }
}
