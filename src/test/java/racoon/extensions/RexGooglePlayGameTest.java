/*
 * Tests RexGooglePlayGame sign-in and game calls on a Robolectric MainActivity. Before each test,
 * async tasks run inline, events left by earlier tests are drained, and Init is called. The
 * attempt Init makes at start fails with SIGNIN_FAILED, because nobody picks an account. Sign-in
 * goes through a chooser activity started for result, which the tests answer with receiveResult.
 * The connection drops on stop and comes back on start, and game calls made while disconnected
 * start the chooser instead of a games screen.
 */
package racoon.extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.lansaria.Seejees.MainActivity;
import com.lansaria.Seejees.TestApp;

import java.util.List;

import org.haxe.nme.HaxeObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RexGooglePlayGameTest {
    private ActivityController<MainActivity> app;
    private MainActivity activity;

    @Before
    public void start() {
        // AsyncTask work runs on the calling thread, so sign-in and token work finish before the
        // asserts run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = TestApp.start();
        activity = app.get();
        while (RexGooglePlayGame.GetEventType() != -1) RexGooglePlayGame.GetEventData();
        RexGooglePlayGame.Init(new HaxeObject());
        // Idling lets the sign-in started by Init run, which leaves the SIGNIN_FAILED event the
        // first test expects.
        ShadowLooper.idleMainLooper();
    }

    private IntentForResult shown() {
        // Takes the next activity started for result off Robolectric's list, so each call sees a
        // newer one.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answerSignIn(IntentForResult chooser, int result, String account) {
        // Returns the chooser's answer to the activity with the account name under
        // KEY_ACCOUNT_NAME, as an account picker would, then idles so the plugin handles it.
        shadowOf(activity).receiveResult(chooser.intent, result, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signInOnStartThroughTheChooserAndTheActivityLifecycle() {
        assertEquals(RexGooglePlayGameEvent.SIGNIN_FAILED, RexGooglePlayGame.GetEventType());
        assertFalse(RexGooglePlayGame.IsConnected());
        RexGooglePlayGame.SignIn();
        answerSignIn(shown(), Activity.RESULT_CANCELED, null);
        assertEquals(RexGooglePlayGameEvent.SIGNIN_FAILED, RexGooglePlayGame.GetEventType());
        RexGooglePlayGame.SignIn();
        answerSignIn(shown(), Activity.RESULT_OK, "ann@example.com");
        assertEquals(RexGooglePlayGameEvent.SIGNIN_SUCCEEDED, RexGooglePlayGame.GetEventType());
        assertTrue(RexGooglePlayGame.IsConnected());
        // Stopping disconnects. Starting again reconnects with no chooser answered and queues
        // another SIGNIN_SUCCEEDED.
        app.pause().stop();
        assertFalse(RexGooglePlayGame.IsConnected());
        app.start();
        ShadowLooper.idleMainLooper();
        assertEquals(RexGooglePlayGameEvent.SIGNIN_SUCCEEDED, RexGooglePlayGame.GetEventType());
        assertTrue(RexGooglePlayGame.IsConnected());
        assertEquals(-1, RexGooglePlayGame.GetEventType());
    }

    @Test
    public void gameCallsReachTheGamesClientAndSignInAgainWhenNotConnected() {
        RexGooglePlayGame.ShowLeaderboard("board");
        IntentForResult chooser = shown();
        // The games screens below come back with request code 5001, so a different code here shows
        // that the call while disconnected opened the sign-in chooser.
        assertNotEquals(5001, chooser.requestCode);
        answerSignIn(chooser, Activity.RESULT_OK, "bob@example.com");
        assertTrue(RexGooglePlayGame.IsConnected());

        RexGooglePlayGame.SubmitScore("board", 40);
        RexGooglePlayGame.UnlockAchievement("first-win");
        RexGooglePlayGame.ShowLeaderboard("board");
        IntentForResult board = shown();
        assertEquals(5001, board.requestCode);
        // The leaderboard intent carries the submitted score as the long extra "score", and the
        // achievements intent carries the list "unlocked". This is how the test sees that
        // SubmitScore and UnlockAchievement reached the games client.
        assertEquals(40, board.intent.getLongExtra("score", 0));
        RexGooglePlayGame.ShowAchievement();
        IntentForResult achievements = shown();
        assertEquals(5001, achievements.requestCode);
        assertTrue(achievements.intent.getStringArrayListExtra("unlocked").contains("first-win"));

        RexGooglePlayGame.ResetScore("board");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("view");
        // No token is granted for the games scope here, so ResetScore logs its failure under the
        // tag "view", and only the last log line is compared.
        assertEquals("Failed to reset: no token granted to bob@example.com for oauth2:https://www.googleapis.com/auth/games",
                logs.get(logs.size() - 1).msg);

        // After SignOut, a game call falls back to the chooser again.
        RexGooglePlayGame.SignOut();
        assertFalse(RexGooglePlayGame.IsConnected());
        RexGooglePlayGame.ShowAchievement();
        assertNotEquals(5001, shown().requestCode);
    }
}
