/*
 * Tests RexPlayHaven with canned content: "rewards" offers two identical gold rewards and "goods"
 * offers one purchase. events() turns the queue into "type data" strings so whole sequences can be
 * compared. Content loads only after OpenRequest. A preloaded placement is shown in an RWindowed
 * dialog, View opens a dialog directly, and FullScreen starts an activity whose result goes
 * through MainActivity.onActivityResult. TrackIAP maps result words to Purchase.Result values.
 */
package racoon.extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static racoon.extensions.RexPlayHavenEvent.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lansaria.Seejees.MainActivity;
import com.lansaria.Seejees.TestApp;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.view.FullScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RexPlayHavenTest {

    /**
     * These are the exact JSON texts the game receives for a reward and a purchase. They are
     * compared as strings, so field order matters.
     */
    private static final String GOLD = "{\"quantity\":5,\"receipt\":\"r1\",\"tag\":\"gold\",\"signature\":\"s1\"}";
    private static final String GEMS = "{\"SKU\":\"gems\",\"title\":\"Gems\",\"signature\":\"s2\",\"price\":0.99}";
    private MainActivity activity;

    @Before
    public void start() {
        activity = TestApp.start().get();
        RexPlayHaven.Configure("token", "secret", "app", null);
        // The two identical rewards give two RECEIVED_REWARD events when taken.
        PlayHaven.putContent("rewards", "<p>gold</p>", new Reward("gold", 5, "r1", "s1"), new Reward("gold", 5, "r1", "s1"));
        PlayHaven.putContent("goods", "<p>gems</p>", new Purchase("gems", "Gems", 0.99, "s2"));
        // Drains whatever Configure queued, so each test starts with an empty queue.
        events();
    }

    /**
     * Idles the main looper first, so posted work has queued its events, then reads every event in
     * order until -1.
     */
    private static List<String> events() {
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<String>();
        for (int t; (t = RexPlayHaven.GetEventType()) != -1; ) {
            out.add(t + " " + RexPlayHaven.GetEventData());
        }
        return out;
    }

    /** Presses a button of the PlayHavenView in a window: 1 takes what it offers, -1 closes. */
    private static void press(View decor, int button) {
        // The PlayHavenView is the first child of the window's content view, and its own children
        // are the buttons.
        ViewGroup view = (ViewGroup) ((ViewGroup) decor.findViewById(android.R.id.content)).getChildAt(0);
        view.getChildAt(button < 0 ? view.getChildCount() - 1 : button).performClick();
    }

    @Test
    public void configureOpenAndContentRequest() {
        // An empty token makes Configure throw.
        assertThrows(RuntimeException.class, () -> RexPlayHaven.Configure("", "secret", "app", null));
        RexPlayHaven.ContentRequest("rewards");
        // Before OpenRequest a content request fails, with the placement name as data.
        assertEquals(Arrays.asList(CONTENT_FAILED_TO_LOAD + " rewards"), events());
        RexPlayHaven.OpenRequest();
        RexPlayHaven.ContentRequest("rewards");
        RexPlayHaven.ContentRequest("nothing");
        // After OpenRequest, loaded content reports its HTML, and an unknown placement still fails
        // with its name.
        assertEquals(Arrays.asList(CONTENT_LOADED + " <p>gold</p>", CONTENT_FAILED_TO_LOAD + " nothing"), events());
    }

    @Test
    public void preloadAndShowInAWindow() {
        RexPlayHaven.OpenRequest();
        RexPlayHaven.ViewPreload("rewards");
        RexPlayHaven.ViewPreload("nothing");
        // A preload completes only once the looper runs, so it has no content until events() idles
        // it.
        assertFalse(RexPlayHaven.ViewPreloadHasContent("rewards"));
        events();
        assertTrue(RexPlayHaven.ViewPreloadHasContent("rewards"));
        assertFalse(RexPlayHaven.ViewPreloadHasContent("nothing"));

        RexPlayHaven.ViewPreloadShow("unknown");
        // Showing a placement that was never preloaded dismisses at once with {"error":1}.
        assertEquals(Arrays.asList(VIEW_DISMISSED + " {\"error\":1}"), events());
        RexPlayHaven.ViewPreloadShow("rewards");
        events();
        assertTrue(RexPlayHaven.window.isShowing());
        press(RexPlayHaven.window.getWindow().getDecorView(), 1);
        // Taking the offer gives one event per reward, then a plain dismissal with {}, and the
        // dialog closes.
        assertEquals(Arrays.asList(RECEIVED_REWARD + " " + GOLD, RECEIVED_REWARD + " " + GOLD, VIEW_DISMISSED + " {}"), events());
        assertFalse(RexPlayHaven.window.isShowing());

        RexPlayHaven.ViewPreloadDelete("rewards");
        assertFalse(RexPlayHaven.ViewPreloadHasContent("rewards"));
    }

    @Test
    public void viewDismissalsReachTheGame() {
        RexPlayHaven.View("goods");
        // Before OpenRequest, View reports VIEW_FAILED with {}.
        assertEquals(Arrays.asList(VIEW_FAILED + " {}"), events());
        RexPlayHaven.OpenRequest();
        RexPlayHaven.View("goods");
        events();
        RWindowed window = (RWindowed) ShadowDialog.getLatestDialog();
        press(window.getWindow().getDecorView(), 1);
        // In the dialog path the purchase JSON gains "quantity":1 before "price". The full-screen
        // path below reports it without that field.
        assertEquals(Arrays.asList(RECEIVED_VGP + " " + GEMS.replace(",\"price\"", ",\"quantity\":1,\"price\""),
                VIEW_DISMISSED + " {}"), events());
        assertFalse(window.isShowing());

        RexPlayHaven.View("nothing");
        // An unknown placement gives an error dismissal followed by a plain one.
        assertEquals(Arrays.asList(VIEW_DISMISSED + " {\"error\":1}", VIEW_DISMISSED + " {}"), events());
        RexPlayHaven.View("goods");
        events();
        // Cancelling the dialog, as the back key would, still reports a dismissal.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(Arrays.asList(VIEW_DISMISSED + " {}"), events());
    }

    @Test
    public void fullScreenResultRaisesTheSameEvents() {
        RexPlayHaven.OpenRequest();
        RexPlayHaven.FullScreen("goods");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FullScreen.class.getName(), started.intent.getComponent().getClassName());
        // The result must return with REQUEST_CODE_PURCHASE for the plugin to handle it in
        // onActivityResult.
        assertEquals(RexPlayHaven.REQUEST_CODE_PURCHASE, started.requestCode);
        Activity screen = Robolectric.buildActivity(FullScreen.class, started.intent).setup().get();
        events();
        press(screen.getWindow().getDecorView(), 1);
        assertTrue(screen.isFinishing());
        activity.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(Arrays.asList(RECEIVED_VGP + " " + GEMS), events());
    }

    @Test
    public void trackIAPMapsTheResult() {
        RexPlayHaven.OpenRequest();
        // Results and expected values pair up by index, so "refund" maps to Unset.
        String[] results = {"buy", "cancel", "invalid", "owned", "error", "refund"};
        Purchase.Result[] expected = {Purchase.Result.Bought, Purchase.Result.Cancelled, Purchase.Result.Invalid,
                Purchase.Result.Owned, Purchase.Result.Error, Purchase.Result.Unset};
        for (int i = 0; i < results.length; i++) {
            RexPlayHaven.TrackIAP("gems", "store", "order", 1, results[i]);
            events();
            Purchase tracked = PlayHaven.tracked.get(PlayHaven.tracked.size() - 1);
            assertEquals(expected[i], tracked.getResult());
            assertEquals("gems", tracked.getSKU());
        }
    }
}
