// Stand-in for Google's auth utility: gives only a token that a test's or a run's own call granted
// to an account for a scope, and refuses any other request.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {

    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    public static void grant(String accountName, String scope, String token) {
        tokens.put(accountName + " " + scope, token);
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException {
        String token = tokens.get(accountName + " " + scope);
        if (token == null)
            throw new IOException("no token granted to " + accountName + " for " + scope);
        return token;
    }
}
