/*
 * Holds the device's API level, read from Build.VERSION.SDK_INT when currentApiLevel creates it;
 * the value never changes afterward.
 */
package com.belvabex.sdk.util;

import android.os.Build;

public class VersionCode {

    private final int mApiLevel;

    private VersionCode(int apiLevel) {
        mApiLevel = apiLevel;
    }

    public static VersionCode currentApiLevel() {
        return new VersionCode(Build.VERSION.SDK_INT);
    }

    public int getApiLevel() {
        return mApiLevel;
    }
}
