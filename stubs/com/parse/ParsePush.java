// Stand-in for Parse push: a subscription is a channel in the installation's "channels", saved in
// the background.
package com.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits only the local installation's channel list; unlike Parse, its background save reaches no
 * server.
 */
public class ParsePush {

    public static void subscribeInBackground(String channel) {
        change(channel, true);
    }

    public static void unsubscribeInBackground(String channel) {
        change(channel, false);
    }

    @SuppressWarnings("unchecked")
    private static void change(String channel, boolean subscribe) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        synchronized (installation) {
            List<String> old = (List<String>) installation.get("channels");
            List<String> channels = old == null ? new ArrayList<String>() : new ArrayList<String>(old);
            channels.remove(channel);
            if (subscribe)
                channels.add(channel);
            installation.put("channels", channels);
        }
        installation.saveInBackground();
    }
}
