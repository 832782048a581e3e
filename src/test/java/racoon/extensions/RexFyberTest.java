/*
 * Drives RexFyber: Start takes an app id, user and secret, RequestOffer queues events read as
 * type:amount strings, and ShowOffer launches an activity for result with request code 1235, whose
 * result MainActivity.onActivityResult turns into video outcome events. The @Before start launches
 * the app and discards startup events so each test reads only its own.
 */
package racoon.extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lansaria.Seejees.MainActivity;
import com.lansaria.Seejees.TestApp;
import com.sponsorpay.publisher.a_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RexFyberTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = TestApp.start().get();
        events();
    }

    /**
     * Runs posted work, then drains the queue into "type:amount" strings until GetEventType
     * returns -1.
     */
    private static List<String> events() {
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<String>();
        for (int t; (t = RexFyber.GetEventType()) != -1; ) {
            out.add(t + ":" + RexFyber.GetEventAmount());
        }
        return out;
    }

    @Test
    public void startRequestAndShowOffer() {
        RexFyber.Start("", "user", "secret");
        // An empty app id is reported with a log line under the SEEJEES tag, and the test goes on
        // without an exception.
        assertTrue(ShadowLog.getLogsForTag("SEEJEES").stream().anyMatch(l -> "AppID cannot be null!".equals(l.msg)));

        RexFyber.Start("app", "user", "secret");
        RexFyber.RequestOffer("placement");
        assertEquals(Arrays.asList(FyberEvent.OFFERS_AVAILABLE + ":0"), events());
        assertTrue(RexFyber.HasOffer());

        RexFyber.ShowOffer();
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1235, shown.requestCode);
        assertEquals(a_2.ACTION_ENGAGE, shown.intent.getAction());
        // Showing consumes the offer, so a second ShowOffer starts nothing.
        assertFalse(RexFyber.HasOffer());
        RexFyber.ShowOffer();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void activityResultGivesTheVideoOutcome() {
        Intent finished = new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED");
        // Of these six results, the RESULT_CANCELED one and the code 1234 one queue nothing;
        // CLOSE_FINISHED completes the video, ERROR and a missing status abort it, and a null
        // intent fails it.
        activity.onActivityResult(1235, Activity.RESULT_OK, finished);
        activity.onActivityResult(1235, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", "ERROR"));
        activity.onActivityResult(1235, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(1235, Activity.RESULT_OK, null);
        activity.onActivityResult(1235, Activity.RESULT_CANCELED, finished);
        activity.onActivityResult(1234, Activity.RESULT_OK, finished);
        assertEquals(Arrays.asList(FyberEvent.VIDEO_COMPLETE + ":0", FyberEvent.VIDEO_ABORTED + ":0",
                FyberEvent.VIDEO_ABORTED + ":0", FyberEvent.VIDEO_FAILED + ":0"), events());
    }

    @Test
    public void currencyDeltaEarnsCoinsAndErrorFailsTheVideo() {
        RexFyber.Start("app", "coin-user", "secret");
        // The 25 passed for coin-user comes back as the EARN_COINS amount after OFFERS_AVAILABLE.
        a_2.addCoins("coin-user", 25);
        RexFyber.RequestOffer("placement");
        assertEquals(Arrays.asList(FyberEvent.OFFERS_AVAILABLE + ":0", FyberEvent.EARN_COINS + ":25"), events());

        // With an empty secret the same request queues VIDEO_FAILED instead of coins.
        RexFyber.Start("app", "coin-user", "");
        RexFyber.RequestOffer("placement");
        assertEquals(Arrays.asList(FyberEvent.OFFERS_AVAILABLE + ":0", FyberEvent.VIDEO_FAILED + ":0"), events());
    }

    @Test
    public void userIdIsTheAdvertisingId() throws Exception {
        // The user id is the advertising id for this activity and stays the same across calls.
        String id = RexFyber.GetUserId();
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), id);
        assertEquals(id, RexFyber.GetUserId());
    }
}
