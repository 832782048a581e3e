// Stand-in for Flurry's analytics agent: no network; it keeps one session (started with a
// non-empty key) and its events, and writes what it records to the log under "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class FlurryAgent {

    static final String TAG = "FlurryAgent";

    static String session;
    private static boolean logEnabled = true;
    private static boolean logEvents = true;
    private static final Set<String> timedEvents = new HashSet<>();

    public static void onStartSession(Context context, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            log("Session refused: no key");
            return;
        }
        session = apiKey;
        log("Session started: " + apiKey);
    }

    /**
     * The session ends at once in this stub, unlike Flurry, which waits a few seconds so that a
     * start from the next activity continues the same session.
     */
    public static void onEndSession(Context context) {
        if (session != null) {
            session = null;
            timedEvents.clear();
            log("Session ended");
        }
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void logEvent(String name, Map<String, String> params, boolean timed) {
        if (session == null || !logEvents) {
            return;
        }
        if (timed) {
            timedEvents.add(name);
        }
        log("Event: " + name + " " + params + (timed ? " timed" : ""));
    }

    public static void endTimedEvent(String name) {
        if (timedEvents.remove(name)) {
            log("Timed event ended: " + name);
        }
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
