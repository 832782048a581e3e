// Stand-in for the Facebook SDK's lifecycle helper: gives the activity an active session (the one
// saved with the state, when there is one), keeps the activity's status callback on it while the
// activity is resumed, and saves it with the state.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session restored = Session.restoreSession(activity, null, callback, savedInstanceState);
            Session.setActiveSession(restored != null ? restored : new Session());
        }
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null && !session.callbacks.contains(callback)) {
            session.callbacks.add(callback);
        }
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.callbacks.remove(callback);
        }
    }

    public void onDestroy() {
        onPause();
    }

    public void onSaveInstanceState(Bundle outState) {
        Session.saveSession(Session.getActiveSession(), outState);
    }

    // The stand-in starts no login screen, so no activity result is awaited.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
