/*
 * Drives RexAdColony: configure sets up the zones and drains the event queue, and showAndExpect
 * shows an ad and checks the queued type and amount pairs, ending with an empty queue (-1). A zone
 * list without ZONE gives no ad and a failed video, and a paused activity also fails the show.
 */
package racoon.extensions;

import static org.junit.Assert.*;
import static racoon.extensions.RexAdColony.*;
import static racoon.extensions.RexAdColonyEvent.*;

import com.jirbo.adcolony.ak;
import com.lansaria.Seejees.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RexAdColonyTest {

    private static final String ZONE = "vz1";

    /**
     * Reads the amount of each drained event, as the checks in showAndExpect do, so the next test
     * read starts clean.
     */
    private static void configure(String zones) {
        ak.putAd(ZONE, 25);
        Configure("", "app", zones);
        ShadowLooper.idleMainLooper();
        while (GetEventType() != -1) {
            GetEventAmount();
        }
    }

    /**
     * Arguments come in type, amount pairs; for example EARN_REWARDS, 25 expects the 25 given with
     * ZONE in configure.
     */
    private static void showAndExpect(int... typeAmount) {
        ShowAd();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < typeAmount.length; i += 2) {
            assertEquals(typeAmount[i], GetEventType());
            assertEquals(typeAmount[i + 1], GetEventAmount());
        }
        assertEquals(-1, GetEventType());
    }

    @Test
    public void hasAdFollowsAvailabilityAndShowAdRewards() {
        TestApp.start();
        configure("other-zone");
        assertFalse(HasAd());
        showAndExpect(VIDEO_FAILED, 0);
        configure(ZONE);
        assertTrue(HasAd());
        showAndExpect(EARN_REWARDS, 25, VIDEO_COMPLETE, 0);
    }

    @Test
    public void pauseAndResumeReachTheSdk() {
        org.robolectric.android.controller.ActivityController<?> app = TestApp.start();
        configure(ZONE);
        app.pause();
        showAndExpect(VIDEO_FAILED, 0);
        app.resume();
        showAndExpect(EARN_REWARDS, 25, VIDEO_COMPLETE, 0);
    }
}
