// Stand-in for the Fyber (SponsorPay) SDK's entry point (shrunk name): start keeps the credentials.
package com.sponsorpay;

import android.app.Activity;

import com.sponsorpay.credentials.Credentials;

public class a_2 {

    private static Credentials credentials;

    /** Starts the SDK; an empty app id throws, as Credentials does. */
    public static void a(String appId, String userId, String securityToken, Activity activity) {
        credentials = new Credentials(appId, userId, securityToken, activity);
    }

    /** The credentials of the last start, null before any. */
    public static Credentials credentials() {
        return credentials;
    }
}
