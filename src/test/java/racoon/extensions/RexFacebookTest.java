/*
 * Exercises the RexFacebook bridge against the Facebook SDK Session and Request classes under
 * Robolectric. Most tests clear the active session, start the app, initialise with app id app1,
 * drain startup events and log in; replies are read as text through next, which polls the event
 * queue. Graph replies are set per path with Request.put, where null makes reads of that path
 * fail. Dialog flows are answered by pressing a button of the latest dialog, and offline tests
 * turn the shadow network off.
 */
package racoon.extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.lansaria.Seejees.MainActivity;
import com.lansaria.Seejees.TestApp;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RexFacebookTest {

    /**
     * Empty key and value arrays for feed calls that send no parameters.
     */
    private static final String[] NONE = {};

    /**
     * Polls up to tries times, 50 ms apart, so replies that come from other threads are caught; at
     * 100 tries that is about 5 s. Code and value are joined with no space, so the middle field of
     * each expected string holds both, and "none" means nothing arrived.
     */
    private static String next(int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            ShadowLooper.idleMainLooper();
            int type = RexFacebook.GetEventType();
            if (type != -1) return type + " " + RexFacebook.GetEventCode() + RexFacebook.GetEventValue() + " " + RexFacebook.GetEventData();
            Thread.sleep(50);
        }
        return "none";
    }

    private static String next() throws InterruptedException {
        return next(100);
    }

    /**
     * Clearing the active session first keeps one test's login from carrying into the next start.
     */
    private static ActivityController<MainActivity> start() throws Exception {
        Session.setActiveSession(null);
        ActivityController<MainActivity> controller = TestApp.start();
        RexFacebook.rexInitFacebook("app1", "", new String[]{"public_profile"}, new String[]{"publish_actions"}, null);
        // Single-try polls until none drop whatever events initialisation queued.
        while (!next(1).equals("none")) { }
        return controller;
    }

    private static void logIn() throws Exception {
        // Clearing _authed lets this login queue AUTH_COMPLETE; while it stays set, a repeated
        // login on an open session queues nothing.
        RexFacebook._authed = false;
        RexFacebook.rexLogIn(null);
        assertEquals(FBEvent.AUTH_COMPLETE + " 0 " + Session.getActiveSession().getAccessToken(), next());
    }

    private static void put(String path, String json) throws Exception {
        // A null json is passed through as a null reply, which the read tests expect to fail.
        Request.put(path, json == null ? null : new JSONObject(json));
    }

    private static void offline(MainActivity activity) {
        // Turns the default network off so that logins and posts that need it fail.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
    }

    private static void press(int button) {
        // Clicks a button of the most recent dialog: button1 is the positive one, button2 the
        // negative.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void sessionFollowsTheActivity() throws Exception {
        ActivityController<MainActivity> controller = start();
        assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
        logIn();
        RexFacebook._authed = false;
        // Resuming with _authed cleared reports the open session again with its token.
        controller.pause().resume();
        assertEquals(FBEvent.AUTH_COMPLETE + " 0 " + Session.getActiveSession().getAccessToken(), next());

        String token = Session.getActiveSession().getAccessToken();
        Bundle saved = new Bundle();
        // The saved state carries the session across, so a new activity set up from it reopens the
        // same token after logout and clearing.
        controller.saveInstanceState(saved);
        RexFacebook.rexLogOut();
        Session.setActiveSession(null);
        Robolectric.buildActivity(MainActivity.class).setup(saved);
        assertEquals(FBEvent.AUTH_COMPLETE + " 0 " + token, next());
        put("me", "{\"name\":\"A\"}");
        RexFacebook.rexGetUserData(null);
        assertEquals(FBEvent.GET_USER_DATA_COMPLETE + " 1 {\"name\":\"A\"}", next());
        assertEquals(token, Session.getActiveSession().getAccessToken());
    }

    @Test
    public void logInOnceOnlineAndLogOut() throws Exception {
        MainActivity activity = start().get();
        logIn();
        RexFacebook.rexLogIn(null);
        // A second login while open queues nothing within ten polls.
        assertEquals("none", next(10));
        Session session = Session.getActiveSession();
        assertTrue(session.isOpened());

        RexFacebook.rexLogOut();
        assertTrue(session.isClosed());
        assertNull(session.getAccessToken());
        RexFacebook.rexLogIn(null);
        assertEquals(FBEvent.AUTH_COMPLETE + " 0 " + Session.getActiveSession().getAccessToken(), next());
        session = Session.getActiveSession();
        RexFacebook.rexLogOut();

        // Offline, a login fails and the closed session stays the active one instead of being
        // replaced.
        offline(activity);
        RexFacebook.rexLogIn(null);
        assertEquals(FBEvent.AUTH_FAILED + " 0 ", next());
        assertSame(session, Session.getActiveSession());
        assertTrue(session.isClosed());
    }

    @Test
    public void getUserData() throws Exception {
        start();
        logIn();
        put("me", "{\"id\":\"7\"}");
        RexFacebook.rexGetUserData(null);
        assertEquals(FBEvent.GET_USER_DATA_COMPLETE + " 1 {\"id\":\"7\"}", next());
        put("me", null);
        RexFacebook.rexGetUserData(null);
        assertEquals(FBEvent.GET_USER_DATA_FAILED + " 0 ", next());
    }

    @Test
    public void getAppScores() throws Exception {
        start();
        logIn();
        put("app1/scores", "{\"data\":[{\"score\":5}]}");
        RexFacebook.rexGetAppScores(null);
        assertEquals(FBEvent.GET_SCORES_COMPLETE + " 1 {\"data\":[{\"score\":5}]}", next());
        put("app1/scores", null);
        RexFacebook.rexGetAppScores(null);
        assertEquals(FBEvent.GET_SCORES_FAILED + " 0 ", next());
    }

    @Test
    public void getAppUsersGivesUids() throws Exception {
        start();
        logIn();
        put("me/friends", "{\"data\":[{\"id\":\"42\",\"name\":\"A\"}]}");
        RexFacebook.rexGetAppUsers(null);
        // The reply's id field comes back renamed to uid.
        assertEquals(FBEvent.GET_APP_USERS_COMPLETE + " 1 {\"data\":[{\"name\":\"A\",\"uid\":\"42\"}]}", next());
    }

    @Test
    public void closedSessionIsReopenedBeforeARead() throws Exception {
        start();
        logIn();
        RexFacebook.rexLogOut();
        put("me/apprequests", "{\"data\":[]}");
        // A read on a closed session first reopens it, so AUTH_COMPLETE comes before the read's
        // own reply.
        RexFacebook.rexGetAppRequests(null);
        assertEquals(FBEvent.AUTH_COMPLETE + " 0 " + Session.getActiveSession().getAccessToken(), next());
        assertEquals(FBEvent.GET_APP_REQUESTS_COMPLETE + " 1 {\"data\":[]}", next());
        assertTrue(Session.getActiveSession().isOpened());
        assertNotNull(Session.getActiveSession().getAccessToken());
    }

    @Test
    public void getInvitableFriends() throws Exception {
        start();
        logIn();
        put("v2.0/me/invitable_friends", "{\"data\":[{\"name\":\"B\"}]}");
        RexFacebook.rexGetInvitableFriends(null);
        assertEquals(FBEvent.GET_INVITABLE_FRIENDS + " 1 {\"data\":[{\"name\":\"B\"}]}", next());
        put("v2.0/me/invitable_friends", null);
        RexFacebook.rexGetInvitableFriends(null);
        // Invitable friends report failure with the same event type, a 0 and an empty JSON object
        // rather than a failed type.
        assertEquals(FBEvent.GET_INVITABLE_FRIENDS + " 0 {}", next());
    }

    @Test
    public void getFriendListGivesStringUids() throws Exception {
        start();
        logIn();
        put("42/fql", "{\"data\":[{\"uid\":1234567890123}]}");
        RexFacebook.rexGetFriendList("42", null);
        // The numeric uid is turned into a string; a row without uid makes the whole list fail.
        assertEquals(FBEvent.GET_FRIEND_LIST_COMPLETE + " 1 {\"data\":[{\"uid\":\"1234567890123\"}]}", next());
        put("42/fql", "{\"data\":[{\"name\":\"B\"}]}");
        RexFacebook.rexGetFriendList("42", null);
        assertEquals(FBEvent.GET_FRIEND_LIST_FAILED + " 0 ", next());
    }

    @Test
    public void getAndDeleteAppRequests() throws Exception {
        start();
        logIn();
        put("me/apprequests", "{\"data\":[{\"id\":\"r1\"}]}");
        put("r1", "{}");
        RexFacebook.rexGetAppRequests(null);
        assertEquals(FBEvent.GET_APP_REQUESTS_COMPLETE + " 1 {\"data\":[{\"id\":\"r1\"}]}", next());
        RexFacebook.rexDeleteRequest("r1", null);
        assertEquals(FBEvent.DELETE_REQUEST_COMPLETE + " 0 ", next());
        // The second delete of r1 fails once the first has gone through.
        RexFacebook.rexDeleteRequest("r1", null);
        assertEquals(FBEvent.DELETE_REQUEST_FAILED + " 0 ", next());
        put("me/apprequests", null);
        RexFacebook.rexGetAppRequests(null);
        assertEquals(FBEvent.GET_APP_REQUESTS_FAILED + " 0 ", next());
        assertEquals("none", next(10));
    }

    @Test
    public void publishScoreAsksForPermissionsFirst() throws Exception {
        start();
        logIn();
        assertFalse(Session.getActiveSession().getPermissions().contains("publish_actions"));
        // Two publishes are made before publish_actions is granted: only the first is reported,
        // and its score 10 is what me/scores holds afterwards.
        RexFacebook.rexPublishScore(10, null);
        RexFacebook.rexPublishScore(20, null);
        // Waits for work running off the main thread before polling.
        Thread.sleep(200);
        assertEquals(FBEvent.PUBLISH_SCORE_COMPLETE + " 1 {\"score\":10}", next());
        assertEquals("none", next(10));
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        RexFacebook.rexPublishFeed("me/scores", NONE, NONE, "GET", false, null);
        assertEquals(FBEvent.PUBLISH_FEED_COMPLETE + " 1 {\"score\":10}", next());
        RexFacebook.rexLogOut();
        // After logout the publish fails instead of reopening the session.
        RexFacebook.rexPublishScore(30, null);
        assertEquals(FBEvent.PUBLISH_SCORE_FAILED + " 0 ", next());
    }

    @Test
    public void publishFeedDirectlyOrThroughTheDialog() throws Exception {
        MainActivity activity = start().get();
        logIn();
        // A POST with parameters stores them at the path; GET reads them back, REMOVE deletes
        // them, and GET then fails.
        RexFacebook.rexPublishFeed("me/feed", new String[]{"message"}, new String[]{"hi"}, "POST", false, null);
        assertEquals(FBEvent.PUBLISH_FEED_COMPLETE + " 1 {\"message\":\"hi\"}", next());
        RexFacebook.rexPublishFeed("me/feed", NONE, NONE, "GET", false, null);
        assertEquals(FBEvent.PUBLISH_FEED_COMPLETE + " 1 {\"message\":\"hi\"}", next());
        RexFacebook.rexPublishFeed("me/feed", NONE, NONE, "REMOVE", false, null);
        assertEquals(FBEvent.PUBLISH_FEED_COMPLETE + " 1 {\"success\":true}", next());
        RexFacebook.rexPublishFeed("me/feed", NONE, NONE, "GET", false, null);
        assertEquals(FBEvent.PUBLISH_FEED_FAILED + " 0 ", next());

        // A post with a "to" parameter, or with the dialog flag set, goes through a dialog; the
        // positive button completes with an empty reply and the negative one fails.
        RexFacebook.rexPublishFeed("me/feed", new String[]{"to"}, new String[]{"42"}, "POST", false, null);
        press(android.R.id.button1);
        assertEquals(FBEvent.PUBLISH_FEED_COMPLETE + " 1 ", next());
        RexFacebook.rexPublishFeed("me/feed", NONE, NONE, "POST", true, null);
        press(android.R.id.button2);
        assertEquals(FBEvent.PUBLISH_FEED_FAILED + " 0 ", next());

        offline(activity);
        RexFacebook.rexPublishFeed("me/feed", NONE, NONE, "POST", false, null);
        assertEquals(FBEvent.PUBLISH_FEED_FAILED + " 0 ", next());
    }

    @Test
    public void sendRequestThroughTheDialog() throws Exception {
        start();
        logIn();
        // A request opens a dialog whose positive button completes the send and whose negative
        // button fails it.
        RexFacebook.rexSendRequest("42", "play", "d", null);
        press(android.R.id.button1);
        assertEquals(FBEvent.SEND_REQUEST_COMPLETE + " 1 ", next());
        RexFacebook.rexSendRequest("42", "play", "d", null);
        press(android.R.id.button2);
        assertEquals(FBEvent.SEND_REQUEST_FAILED + " 0 ", next());
    }

    @Test
    public void getPictureFailsWhenTheHostIsNotReached() throws Exception {
        start();
        int port;
        // Binds a free port and closes it at once, so the proxy set below points at a port with no
        // listener and the picture fetch cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        try {
            RexFacebook.rexGetPicture("7", 50, 50, null);
            assertEquals(FBEvent.GET_PICTURE_FAILED + " 0 ", next());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void cloneAndJoin() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b", "c"));
        // clone copies an ArrayList into an equal but distinct list and gives null for other
        // objects; join gives the empty string for null or an empty list.
        Object copy = RexFacebook.clone(list);
        assertEquals(list, copy);
        assertNotSame(list, copy);
        assertNull(RexFacebook.clone(new Object()));
        assertEquals("a,b,c", RexFacebook.join(list, ","));
        assertEquals("", RexFacebook.join(null, ","));
        assertEquals("", RexFacebook.join(new ArrayList<String>(), ","));
    }
}
