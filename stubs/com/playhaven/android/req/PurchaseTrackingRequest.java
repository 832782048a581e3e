// Stand-in for PlayHaven's purchase tracking: the service records the purchase in an open session.
package com.playhaven.android.req;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.data.Purchase;

public class PurchaseTrackingRequest {
    private final Purchase purchase;

    public PurchaseTrackingRequest(Purchase purchase) {
        this.purchase = purchase;
    }

    public void send(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (PlayHaven.isOpen()) {
                    PlayHaven.tracked.add(purchase);
                }
            }
        });
    }
}
