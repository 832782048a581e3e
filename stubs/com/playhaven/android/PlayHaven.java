// Stand-in for the PlayHaven SDK's entry point: the configured app, its session, and what the
// service holds (placement content, tracked purchases), filled only by a test's or a run's own call.
package com.playhaven.android;

import android.content.Context;
import android.os.Parcelable;

import com.playhaven.android.data.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayHaven {

    /** A placement's content: its page and the rewards or goods it hands out. */
    public static final class Content {
        public final String html;
        public final ArrayList<Parcelable> items;

        Content(String html, ArrayList<Parcelable> items) {
            this.html = html;
            this.items = items;
        }
    }

    private static final Map<String, Content> content = new HashMap<String, Content>();
    /** Purchases the service has been told of, in order. */
    public static final List<Purchase> tracked = new ArrayList<Purchase>();
    private static String app;
    private static boolean open;

    public static synchronized void configure(Context context, String token, String secret, String app)
            throws PlayHavenException {
        if (empty(token) || empty(secret) || empty(app)) {
            throw new PlayHavenException("A token, a secret and an app are needed");
        }
        PlayHaven.app = app;
        open = false;
    }

    /** Defines a placement's content on the service (a test's or a run's own call). */
    public static synchronized void putContent(String placement, String html, Parcelable... items) {
        content.put(placement, new Content(html, new ArrayList<Parcelable>(Arrays.asList(items))));
    }

    /** Opens a session for the configured app; false when none is configured. */
    public static synchronized boolean openSession() {
        open = app != null;
        return open;
    }

    public static synchronized boolean isOpen() {
        return open;
    }

    /** The content of a placement, null when unknown or when no session is open. */
    public static synchronized Content content(String placement) {
        return open ? content.get(placement) : null;
    }

    private static boolean empty(String s) {
        return s == null || s.length() == 0;
    }
}
