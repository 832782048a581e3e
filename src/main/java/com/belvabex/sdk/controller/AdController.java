package com.belvabex.sdk.controller;

import android.content.Context;

import com.belvabex.sdk.view.AdView;

/**
 * Base of the controllers an AdView owns. The local ad server and its port are shared by every
 * ad view.
 */
public abstract class AdController {

    protected static volatile AdHttpServer mAdHttpServer;
    protected static volatile int mPort = 8089;

    protected AdView mAdView;
    protected Context mContext;

    public AdController(AdView adView, Context context) {
        mAdView = adView;
        mContext = context;
    }

    public abstract void stopAllListeners();
}
