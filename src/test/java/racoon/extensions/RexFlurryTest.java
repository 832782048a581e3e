/*
 * Tests RexFlurry sessions, event logging and banner ads. startAds starts the app, opens a
 * session, sets up the banner frame and ads, and drains their events; the tests then read
 * FlurryAgent log lines, the queued event type with its ad space, and the gravity of the banner
 * frame's first child.
 */
package racoon.extensions;

import static org.junit.Assert.*;
import static racoon.extensions.RexFlurry.*;
import static racoon.extensions.RexFlurryEvent.*;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lansaria.Seejees.TestApp;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RexFlurryTest {

    /**
     * Drains each queued event together with its ad space so later checks start from an empty
     * queue.
     */
    private static void startAds() {
        TestApp.start();
        OnStartSession("key");
        Init();
        InitializeAds();
        ShadowLooper.idleMainLooper();
        while (GetEventType() != -1) {
            GetEventAdSpace();
        }
    }

    private static void assertEvent(int type, String adSpace) {
        assertEquals(type, GetEventType());
        assertEquals(adSpace, GetEventAdSpace());
    }

    private static int gravity() {
        return ((FrameLayout.LayoutParams) mBanner.getChildAt(0).getLayoutParams()).gravity;
    }

    @Test
    public void sessionKeyAndEvents() {
        TestApp.start();
        // Ends any open session and clears the log so the expected list begins with a fresh start.
        OnEndSession();
        ShadowLog.clear();
        OnStartSession("key");
        // A second start with another key while open is ignored, and RestoreSession reopens with
        // the first key, as the log shows.
        OnStartSession("other");
        OnEndSession();
        RestoreSession();
        // The extra value has no key and is dropped, leaving {k=v}.
        LogEvent("level", new String[] {"k"}, new String[] {"v", "extra"}, true);
        EndTimedEvent("level");
        assertEquals(Arrays.asList("Session started: key", "Session ended", "Session started: key",
                "Event: level {k=v} timed", "Timed event ended: level"),
                ShadowLog.getLogsForTag("FlurryAgent").stream().map(l -> l.msg).collect(Collectors.toList()));
    }

    @Test
    public void fetchMapsSizeAndDisplays() {
        startAds();
        assertEquals(android.R.id.content, ((android.view.View) mBanner.getParent()).getId());
        FrameLayout banner = mBanner;
        Init();
        ShadowLooper.idleMainLooper();
        assertSame(banner, mBanner);
        // Sizes 0, 1 and 2 place the ad at the top, at the bottom and filling the frame.
        int[] gravity = {Gravity.TOP, Gravity.BOTTOM, Gravity.FILL};
        for (int size = 0; size < 3; size++) {
            FetchAd("space", size);
            DisplayAd("space");
            ShadowLooper.idleMainLooper();
            assertEvent(DID_RECEIVE_AD, "space");
            assertEquals(gravity[size], gravity());
        }
        // An empty ad space fails the fetch, and displaying a space that was never fetched fails
        // rendering.
        FetchAd("", 0);
        DisplayAd("none");
        ShadowLooper.idleMainLooper();
        assertEvent(DID_FAIL_TO_RECEIVE_AD, "");
        assertEvent(RENDER_FAILED, "none");
    }

    @Test
    public void getAdTestAdsAndFetchBeforeInit() {
        startAds();
        OnEndSession();
        EnableTestAds(true);
        assertTrue(GetAd("space", 1, 100));
        assertEquals(Gravity.BOTTOM, gravity());
        assertEquals("Test ad: space", ((TextView) mBanner.getChildAt(0)).getText().toString());
        EnableTestAds(false);
        assertFalse(GetAd("", 0, 100));

        // With no banner frame, a fetch queues no event.
        mBanner = null;
        FetchAd("space", 0);
        ShadowLooper.idleMainLooper();
        assertEquals(-1, GetEventType());
    }
}
