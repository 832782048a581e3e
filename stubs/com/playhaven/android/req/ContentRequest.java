// Stand-in for PlayHaven's content request: answers the placement's content from the service,
// or an error for an unknown placement or with no open session.
package com.playhaven.android.req;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;

public class ContentRequest {
    private final String placement;
    private RequestListener listener;

    public ContentRequest(String placement) {
        this.placement = placement;
    }

    public void setResponseHandler(RequestListener listener) {
        this.listener = listener;
    }

    public void send(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                PlayHaven.Content content = PlayHaven.content(placement);
                if (listener == null) {
                    return;
                }
                if (content == null) {
                    listener.handleResponse(context, new PlayHavenException("No content for " + placement));
                } else {
                    listener.handleResponse(context, content.html);
                }
            }
        });
    }
}
