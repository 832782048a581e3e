/*
 * Holds the SDK version string sent as sdkVersion in ad requests.
 */
package com.belvabex.sdk.adserver;

public final class EbzConstants {

    // Sdk version
    public static final String BELVABEX_SDK_VERSION = "1.1";
}
