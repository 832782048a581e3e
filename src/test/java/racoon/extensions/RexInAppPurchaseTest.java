/*
 * Tests RexInAppPurchase against a local InAppBillingService that Robolectric binds whenever the
 * app asks for the store's billing BIND intent. Setup puts one priced product in the store, tells
 * the plugin's static connection it was disconnected, and drains events, each read as type, id,
 * then data. Init binds and consumes whatever the store reports as owned. RegisterProducts reports
 * the catalogue as JSON or a failure code. PurchaseProduct launches the buy screen with request
 * code 1001, and its result comes back through MainActivity.onActivityResult.
 */
package racoon.extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.lansaria.Seejees.MainActivity;
import com.lansaria.Seejees.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RexInAppPurchaseTest {
    private MainActivity activity;
    private InAppBillingService store;

    @Before
    public void start() {
        // AsyncTask work runs inline so store calls finish before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = TestApp.start().get();
        store = new InAppBillingService(activity);
        // Only "gem" has a price, so "sword" is missing from the catalogue reported later.
        store.addProduct("gem", "$0.99");
        // Binding an intent equal to this one connects to the local store, so the plugin talks to
        // it and not to a real service.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        // The connection object is static and shared across tests, so it is told the service went
        // away before Init binds it again.
        RexInAppPurchase.mServiceConn.onServiceDisconnected(null);
        while (RexInAppPurchase.GetEventType() != -1) {
            RexInAppPurchase.GetEventId();
            RexInAppPurchase.GetEventData();
        }
    }

    /**
     * Reads one event in the order the plugin hands it out: type, then id, then data.
     */
    private void assertEvent(int type, String id, String data) {
        assertEquals(type, RexInAppPurchase.GetEventType());
        assertEquals(id, RexInAppPurchase.GetEventId());
        assertEquals(data, RexInAppPurchase.GetEventData());
    }

    @Test
    public void initConsumesWhatTheStoreSaysIsOwnedAndDestroyUnbinds() {
        store.addPurchase("gem");
        // "coins" has no product entry in the store, yet it is still consumed; the events show
        // both purchases in the order they were added.
        store.addPurchase("coins");
        RexInAppPurchase.Init();
        ShadowLooper.idleMainLooper();
        assertEvent(IAPEvent.COMPLETE_TRANSACTION, "gem", "gem");
        assertEvent(IAPEvent.COMPLETE_TRANSACTION, "coins", "coins");
        assertEquals(-1, RexInAppPurchase.GetEventType());
        // Destroy unbinds the same static connection that Init bound.
        RexInAppPurchase.Destroy(activity);
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(RexInAppPurchase.mServiceConn));
    }

    @Test
    public void registerProductsWaitsForTheStoreAndReportsItsCatalogueOrItsFailure() {
        RexInAppPurchase.Init();
        RexInAppPurchase.RegisterProducts(new String[] {"gem", "sword"}, null);
        ShadowLooper.idleMainLooper();
        // The reply has the shape {"data":[{"productIdentifier","priceAsString"}]}, and "sword" is
        // absent because the store lists no price for it.
        assertEvent(IAPEvent.RECEIVE_PRODUCTS, "", "{\"data\":[{\"productIdentifier\":\"gem\",\"priceAsString\":\"$0.99\"}]}");
        RexInAppPurchase.RegisterProducts(new String[0], null);
        ShadowLooper.idleMainLooper();
        // An empty id list fails, and the code the store returned comes through as the text "5".
        assertEvent(IAPEvent.RECEIVE_PRODUCTS_FAILED, "", "5");
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        RexInAppPurchase.Init();
        ShadowLooper.idleMainLooper();
        RexInAppPurchase.PurchaseProduct("gem", true, null);
        // The buy screen is launched through an intent sender with request code 1001, which is the
        // code onActivityResult is called with below.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Running the store's purchase screen without paying finishes it with a result that the
        // plugin turns into FAILED_CANCELED_TRANSACTION.
        ShadowActivity purchase = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, screen).setup().get());
        activity.onActivityResult(1001, purchase.getResultCode(), purchase.getResultIntent());
        assertEvent(IAPEvent.FAILED_CANCELED_TRANSACTION, "gem", "gem");
    }

    @Test
    public void ownedConsumableIsConsumed() {
        RexInAppPurchase.Init();
        ShadowLooper.idleMainLooper();
        // Because "gem" is already owned, PurchaseProduct consumes it at once and reports
        // COMPLETE_TRANSACTION.
        store.addPurchase("gem");
        RexInAppPurchase.PurchaseProduct("gem", true, null);
        assertEvent(IAPEvent.COMPLETE_TRANSACTION, "gem", "gem");
        // The new purchase's data is passed back under INAPP_PURCHASE_DATA with RESULT_OK, as a
        // paid screen would return it, and it is consumed too.
        String paid = store.addPurchase("gem");
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", paid));
        assertEvent(IAPEvent.COMPLETE_TRANSACTION, "gem", "gem");
        assertEquals(-1, RexInAppPurchase.GetEventType());
    }
}
