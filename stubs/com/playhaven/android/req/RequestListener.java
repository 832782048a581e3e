// Stand-in for the PlayHaven SDK's request listener.
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.PlayHavenException;

public interface RequestListener {
    void handleResponse(Context context, String json);

    void handleResponse(Context context, PlayHavenException e);
}
