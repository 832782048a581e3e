// Stand-in for the device's store behind the billing interface. It answers unpaid: its catalogue and
// owned purchases hold only what a test's or a run's own call added, and its purchase screen
// (PurchaseActivity) always ends cancelled.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<String, String>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();

    public InAppBillingService(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String price) {
        prices.put(sku, price);
    }

    /** Makes sku owned, as a paid purchase would, and returns its purchase data. */
    public synchronized String addPurchase(String sku) {
        // The purchase data holds only productId and purchaseToken, unlike the store's, which also
        // carries fields such as orderId, purchaseTime and developerPayload.
        Map<String, String> data = new HashMap<String, String>();
        data.put("productId", sku);
        data.put("purchaseToken", UUID.randomUUID().toString());
        owned.put(sku, new JSONObject(data));
        return owned.get(sku).toString();
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null || skus.isEmpty())
            return response(5);
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (prices.containsKey(sku)) {
                Map<String, String> detail = new HashMap<String, String>();
                detail.put("productId", sku);
                detail.put("type", type);
                detail.put("price", prices.get(sku));
                details.add(new JSONObject(detail).toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku))
            return response(7);
        if (!prices.containsKey(sku))
            return response(4);
        Intent screen = new Intent(context, PurchaseActivity.class);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * The type, apiVersion and continuationToken are ignored, and no INAPP_DATA_SIGNATURE_LIST or
     * INAPP_CONTINUATION_TOKEN is returned, unlike the store, which signs each purchase and may
     * split a long list across calls.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(owned.keySet());
        ArrayList<String> data = new ArrayList<String>();
        for (JSONObject purchase : owned.values())
            data.add(purchase.toString());
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
            if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
