/*
 * Robolectric tests for the RexGoogleAds static API, with results read back from its event queue,
 * where GetEventType returns -1 once the queue is empty. The first test checks that a second Init
 * keeps the same overlay layout, that a banner sits at the bottom centre of that overlay, and that
 * Hide, Show and Delete work while ignoring unknown ids. The second test checks that pause and
 * resume reach every banner, and that after OnDestroy they produce no events.
 */
package racoon.extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static racoon.extensions.RexGoogleAds.*;
import static racoon.extensions.RexGoogleAdsEvent.*;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.lansaria.Seejees.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RexGoogleAdsTest {

    /**
     * Runs the work posted to the main looper, then empties the event queue, so later asserts see
     * only events they caused.
     */
    private static void drain() {
        ShadowLooper.idleMainLooper();
        // Each GetEventType call takes one event off the queue, as the paired asserts below show,
        // so an empty body is enough to drain it.
        while (GetEventType() != -1) { }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerAtBottomCentreOfOneOverlay() {
        TestApp.start();
        Init();
        drain();
        // The overlay from the first Init is kept so the second Init can be checked to reuse it
        // rather than build a new one.
        RelativeLayout overlay = rl;
        Init();
        assertSame(overlay, rl);
        // Events are queued only once the looper idles, and in call order: the "unit" banner gives
        // BANNER_AVAILABLE and the empty id gives BANNER_NOT_AVAILABLE.
        AddBanner("unit");
        AddBanner("");
        ShadowLooper.idleMainLooper();
        assertEquals(BANNER_AVAILABLE, GetEventType());
        assertEquals(BANNER_NOT_AVAILABLE, GetEventType());

        AdView banner = banners.get("unit");
        assertSame(overlay, banner.getParent());
        // getRules returns an array indexed by rule verb, where TRUE marks a rule that is set.
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        Hide("unit");
        // Hide here, and Delete further down, are given an id with no banner and must not throw.
        Hide("unknown");
        assertEquals(View.GONE, banner.getVisibility());
        Show("unit");
        assertEquals(View.VISIBLE, banner.getVisibility());
        Delete("unknown");
        Delete("unit");
        assertNull(banner.getParent());
        assertFalse(banners.containsKey("unit"));
        // The xhdpi qualifier on this test fixes the screen density at which this pixel height is
        // measured.
        assertEquals(100, GetBannerHeight());
    }

    @Test
    public void lifecycleReachesEveryBanner() {
        shadowOf(TestApp.start().get()).setCurrentFocus(null);
        Init();
        // OnDestroy comes before any banner exists, and AddBanner still works after it.
        OnDestroy();
        AddBanner("a");
        AddBanner("b");
        drain();
        // drain has already taken the events from adding the banners, so the two BANNER_AVAILABLE
        // events below come from this pause and resume, one per banner.
        OnPause();
        OnResume();
        ShadowLooper.idleMainLooper();
        assertEquals(BANNER_AVAILABLE, GetEventType());
        assertEquals(BANNER_AVAILABLE, GetEventType());
        assertEquals(-1, GetEventType());
        // After a second OnDestroy, the lifecycle calls reach no banner and the queue stays empty.
        OnDestroy();
        OnPause();
        OnResume();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, GetEventType());
    }
}
