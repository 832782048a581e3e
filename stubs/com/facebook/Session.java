// Stand-in for the Facebook SDK's login session, with no network and no login screen: a session
// opens at once with a locally made token, a permission request is granted when the main looper
// next runs, as when its dialog returns, and the status callbacks hear each change there too.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    public static class OpenRequest {
        private List<String> permissions = new ArrayList<>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static final String TOKEN = "com.facebook.Session.token";
    private static final String PERMISSIONS = "com.facebook.Session.permissions";
    private static final String STATE = "com.facebook.Session.state";

    private static Session active;

    final List<StatusCallback> callbacks = new ArrayList<>();
    private final List<String> permissions = new ArrayList<>();
    private volatile SessionState state = SessionState.CREATED;
    private String token;

    Session() {
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    /**
     * A session is made active and returned even when allowLoginUI is false and nothing opens it,
     * unlike the SDK, which then gives null unless a cached token opens the session.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        Session session = new Session();
        session.callbacks.add(callback);
        setActiveSession(session);
        if (allowLoginUI) {
            session.open(permissions, null);
        }
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && bundle != null) {
            bundle.putString(STATE, session.state.name());
            bundle.putString(TOKEN, session.token);
            bundle.putStringArrayList(PERMISSIONS, new ArrayList<>(session.permissions));
        }
    }

    public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
        if (bundle == null || bundle.getString(STATE) == null) {
            return null;
        }
        Session session = new Session();
        session.state = SessionState.valueOf(bundle.getString(STATE));
        session.token = bundle.getString(TOKEN);
        session.permissions.addAll(bundle.getStringArrayList(PERMISSIONS));
        session.callbacks.add(callback);
        return session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return token;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    /**
     * Opening a session that is already open replaces its token and permissions, unlike the SDK,
     * which throws UnsupportedOperationException.
     */
    public void openForRead(OpenRequest request) {
        open(request.permissions, request.callback);
    }

    /**
     * Read and publish requests are handled alike, and a session that is not open reports an error
     * to the callbacks instead of throwing, unlike the SDK, which rejects publish permissions in a
     * read request and throws for a session that is not open.
     */
    public void requestNewReadPermissions(NewPermissionsRequest request) {
        grant(request.permissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        grant(request.permissions);
    }

    public void closeAndClearTokenInformation() {
        if (state != SessionState.CLOSED) {
            token = null;
            change(SessionState.CLOSED, null, null);
        }
    }

    private void open(List<String> granted, StatusCallback once) {
        token = UUID.randomUUID().toString();
        permissions.clear();
        permissions.addAll(granted);
        change(SessionState.OPENED, null, once);
    }

    private void grant(final List<String> granted) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isOpened()) {
                change(state, new FacebookException("Session is not open"), null);
                return;
            }
            for (String permission : granted) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
            change(SessionState.OPENED_TOKEN_UPDATED, null, null);
        });
    }

    private void change(final SessionState next, final Exception exception, StatusCallback once) {
        state = next;
        List<StatusCallback> told = new ArrayList<>(callbacks);
        if (once != null && !told.contains(once)) {
            told.add(once);
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (final StatusCallback cb : told) {
            main.post(() -> cb.call(this, next, exception));
        }
    }
}
