// Stand-in for the Parse SDK's entry point: keeps the keys the application starts it with.
package com.parse;

import android.content.Context;

public class Parse {

    private static String applicationId;
    private static String clientKey;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Parse.applicationId = applicationId;
        Parse.clientKey = clientKey;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static String getClientKey() {
        return clientKey;
    }
}
