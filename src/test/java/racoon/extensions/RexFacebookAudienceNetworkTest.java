/*
 * Exercises RexFacebookAudienceNetwork banners: a second Init keeps the first overlay, a
 * placement's banner sits at its bottom centre, Hide and Show toggle visibility, Delete removes
 * the banner, and unknown names are ignored. Clicking a banner returns focus to the game view, and
 * OnDestroy stops answers to pending adds.
 */
package racoon.extensions;

import static org.junit.Assert.*;
import static racoon.extensions.RexFacebookAudienceNetwork.*;
import static racoon.extensions.RexFacebookAudienceNetworkEvent.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.AdView;
import com.lansaria.Seejees.MainActivity;
import com.lansaria.Seejees.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RexFacebookAudienceNetworkTest {

    /**
     * Runs posted work, then discards every queued event by reading types until -1.
     */
    private static void drain() {
        ShadowLooper.idleMainLooper();
        while (GetEventType() != -1) { }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerAtBottomCentreOfOneOverlay() {
        TestApp.start();
        Init();
        drain();
        RelativeLayout overlay = rl;
        Init();
        assertSame(overlay, rl);
        AddBanner("placement");
        // An empty placement queues BANNER_NOT_AVAILABLE after the available event of the named
        // one, in call order.
        AddBanner("");
        ShadowLooper.idleMainLooper();
        assertEquals(BANNER_AVAILABLE, GetEventType());
        assertEquals(BANNER_NOT_AVAILABLE, GetEventType());

        AdView banner = banners.get("placement");
        assertSame(overlay, banner.getParent());
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        Hide("placement");
        Hide("unknown");
        assertEquals(View.GONE, banner.getVisibility());
        Show("placement");
        assertEquals(View.VISIBLE, banner.getVisibility());
        Delete("unknown");
        Delete("placement");
        assertNull(banner.getParent());
        assertFalse(banners.containsKey("placement"));
        // A banner deleted before the looper runs queues no event.
        AddBanner("gone");
        Delete("gone");
        ShadowLooper.idleMainLooper();
        assertEquals(-1, GetEventType());
        // The height is 50 dp scaled by the xhdpi density of 2, giving 100.
        assertEquals(100, GetBannerHeight());
    }

    @Test
    public void clickGivesFocusBackAndDestroyStopsAnswers() {
        MainActivity activity = TestApp.start().get();
        Init();
        AddBanner("click");
        drain();
        View other = new View(activity);
        other.setFocusable(true);
        activity.addContentView(other, new ViewGroup.LayoutParams(1, 1));
        other.requestFocus();
        assertFalse(activity.mView.isFocused());
        banners.get("click").performClick();
        assertTrue(activity.mView.isFocused());

        // This add is still pending when OnDestroy runs, so its answer never reaches the queue.
        AddBanner("late");
        OnDestroy();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, GetEventType());
    }
}
