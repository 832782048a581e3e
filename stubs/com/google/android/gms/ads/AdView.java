// Stand-in for Google Mobile Ads' banner view: no network; a load succeeds when a unit id and a
// size are set, else fails. Answers are posted to the main looper. A paused view reloads its ad
// on resume; a destroyed view answers nothing more.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

    private static final int INVALID_REQUEST = 1;

    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;
    private AdRequest request;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        final boolean valid = adUnitId != null && !adUnitId.isEmpty() && adSize != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            if (valid) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(INVALID_REQUEST);
            }
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        if (paused && !destroyed && request != null) {
            loadAd(request);
        }
        paused = false;
    }

    public void destroy() {
        destroyed = true;
    }
}
