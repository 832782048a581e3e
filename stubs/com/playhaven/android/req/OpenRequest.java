// Stand-in for PlayHaven's open request: opens the session of the configured app.
package com.playhaven.android.req;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.playhaven.android.PlayHaven;

public class OpenRequest {
    public void send(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                PlayHaven.openSession();
            }
        });
    }
}
