// Stand-in for the Fyber (SponsorPay) publisher (shrunk name): offers and the virtual currency
// server, answered from the started credentials and a coin table only a test's or a run's call fills.
package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.credentials.Credentials;
import com.sponsorpay.publisher.a.b;
import com.sponsorpay.publisher.a.e;
import com.sponsorpay.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

    public static final String ACTION_ENGAGE = "com.sponsorpay.publisher.mbe.ENGAGE";

    private static final Map<String, Double> coins = new HashMap<String, Double>();

    /** The currency server credits a user (a test's or a run's own call). */
    public static synchronized void addCoins(String userId, double amount) {
        Double held = coins.get(userId);
        coins.put(userId, (held == null ? 0 : held) + amount);
    }

    /** Asks for offers; the currency server reports what it holds for the user. */
    public static void a(final Activity activity, final com.sponsorpay.publisher.mbe.e listener, final b currencyListener) {
        final Credentials credentials = com.sponsorpay.a_2.credentials();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            public void run() {
                if (credentials == null) {
                    listener.onSPBrandEngageError("The SDK has not been started");
                } else {
                    listener.onSPBrandEngageOffersAvailable(new Intent(ACTION_ENGAGE)
                            .putExtra("appId", credentials.getAppId()).putExtra("userId", credentials.getUserId()));
                }
            }
        });
        if (credentials == null || currencyListener == null) {
            return;
        }
        main.post(new Runnable() {
            public void run() {
                if (StringUtils.nullOrEmpty(credentials.getSecurityToken())) {
                    currencyListener.onSPCurrencyServerError(new com.sponsorpay.publisher.a.a_2("No security token"));
                    return;
                }
                Double delta;
                synchronized (a_2.class) {
                    delta = coins.remove(credentials.getUserId());
                }
                if (delta != null) {
                    currencyListener.onSPCurrencyDeltaReceived(new e(delta));
                }
            }
        });
    }
}
