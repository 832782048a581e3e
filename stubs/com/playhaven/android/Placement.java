// Stand-in for a PlayHaven placement: preloading fetches its content from the service.
package com.playhaven.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Placement {
    private final String tag;
    private boolean loaded;
    private PlayHaven.Content content;

    public Placement(String tag) {
        this.tag = tag;
    }

    /** Loads on the main looper; without an open session the load fails and isLoaded stays false. */
    public void preload(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                content = PlayHaven.content(tag);
                loaded = PlayHaven.isOpen();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isEmpty() {
        return content == null;
    }

    public String getTag() {
        return tag;
    }

    public PlayHaven.Content getContent() {
        return content;
    }
}
