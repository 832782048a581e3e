/*
 * Bridges the game to the PlayHaven SDK: it configures a session, sends open, content and
 * purchase-tracking requests, preloads and shows placements, and turns SDK results into events.
 * Each event is a pair (an integer code from RexPlayHavenEvent, a data string) queued on the GL
 * thread, which the game reads by calling GetEventType and then GetEventData. Configure must run
 * first, because it sets the GL view, the context that requests use and the SDK keys. Preloaded
 * placements live in a map keyed by tag; purchases and rewards reach the game through phListener
 * when a windowed view closes, or through ActivityResult after FullScreen.
 */
package racoon.extensions;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.playhaven.android.Placement;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.req.ContentRequest;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.playhaven.android.req.RequestListener;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenListener;
import com.playhaven.android.view.PlayHavenView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.haxe.nme.GameActivity;
import org.haxe.nme.HaxeObject;
import org.json.JSONException;
import org.json.JSONObject;

public class RexPlayHaven {

    public static int REQUEST_CODE_PURCHASE = 15210;
    public static int REQUEST_CODE_REWARD  = 15211;

    static GLSurfaceView _mSurface = null;
    static HaxeObject _callback = null;
    static Context _context = null;
    /**
     * Holds the most recent view shown by ViewPreloadShow; each show replaces it.
     */
    static RWindowed window;

    /**
     * Synchronized because ViewPreload writes to it on the UI thread, while ViewPreloadHasContent
     * and ViewPreloadDelete run on whatever thread the game calls them from.
     */
    static Map<String, Placement> _placements = Collections.synchronizedMap(new HashMap<String, Placement>());

    private static ConcurrentLinkedQueue<Integer> _eventType = new ConcurrentLinkedQueue<Integer>();
    private static ConcurrentLinkedQueue<String> _eventData = new ConcurrentLinkedQueue<String>();
    private static ConcurrentLinkedQueue<Object[]> _retain = new ConcurrentLinkedQueue<Object[]>();


    /**
     * Expects params as {Integer event code, String data}; both offers happen in one GL-thread
     * task, so a type and its data enter their queues together.
     */
    public static void PlayHavenCallback(final Object[] params) {
        // Runs in a thread, so you need to push it back to the GL thread
        _mSurface.queueEvent(new Runnable() {
            @Override
            public void run()
            {
                _eventType.offer((Integer) params[0]);
                _eventData.offer((String) params[1]);
            }
        });
    }

    /**
     * -1 means no event is waiting; GetEventData returns an empty string in that case.
     */
    public static int GetEventType() {
        return (_eventType.peek() == null) ? -1 : _eventType.poll();
    }

    public static String GetEventData() {
        return (_eventData.peek() == null) ? "" : _eventData.poll();
    }

    // Configure to start the session.
    public static void Configure(String token,String secret,String app,HaxeObject cb)
    {
        // _context set here is used by every later request.
        _mSurface = GameActivity.getInstance().mView;
        _callback = cb;
        _context = GameActivity.getInstance();
        try {
            // A PlayHavenException here is rethrown unchecked, so a bad configuration fails at
            // once in the caller.
            PlayHaven.configure(_context, token, secret, app);
        } catch (PlayHavenException e) {
            throw new RuntimeException(e);
        }

        GameActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
            }
        });

    }

    /**
     * Shared by every windowed view. For each purchase or reward in the dismissal bundle it posts
     * one RECEIVED_VGP or RECEIVED_REWARD event with a JSON body, then always posts VIEW_DISMISSED
     * with "{}", so the game gets the items before the close.
     */
    static PlayHavenListener phListener = new PlayHavenListener() {
        @Override
        public void viewFailed(PlayHavenView view, PlayHavenException ex) {
            PlayHavenCallback(new Object[]{RexPlayHavenEvent.VIEW_FAILED,"{}"});
        }

        @Override
        public void viewDismissed(com.playhaven.android.view.PlayHavenView view, com.playhaven.android.view.PlayHavenView.DismissType dismiss, Bundle data) {

            if (dismiss == PlayHavenView.DismissType.Purchase) {

                List<Purchase> purchases = data.getParcelableArrayList("data.purchase");

                for (Purchase p : purchases) {

                    try {
                        JSONObject response = new JSONObject();
                        response.put("SKU", p.getSKU());
                        response.put("title", p.getTitle());
                        response.put("signature", p.getSignature());
                        // Purchase events from this listener always report a quantity of 1;
                        // ActivityResult sends the same fields without a quantity.
                        response.put("quantity", 1);
                        response.put("price", p.getPrice());
                        PlayHavenCallback(new Object[]{RexPlayHavenEvent.RECEIVED_VGP, response.toString()});

                    } catch (JSONException error) {
                        throw new RuntimeException(error);
                    }

                }
            }


            if (dismiss == PlayHavenView.DismissType.Reward) {

                List<Reward> rewards = data.getParcelableArrayList("data.reward");

                for (Reward r : rewards) {

                    try {
                        JSONObject response = new JSONObject();
                        response.put("quantity", r.getQuantity());
                        response.put("receipt", r.getReceipt());
                        response.put("tag", r.getTag());
                        response.put("signature", r.getSignature());
                        PlayHavenCallback(new Object[]{RexPlayHavenEvent.RECEIVED_REWARD, response.toString()});

                    } catch (JSONException error) {
                        throw new RuntimeException(error);
                    }

                }

            }

            // A self-close posts an extra VIEW_DISMISSED carrying {"error":1} just before the
            // plain one below, so the game receives two dismissal events in that case.
            if (dismiss == PlayHavenView.DismissType.SelfClose) {
                PlayHavenCallback(new Object[]{RexPlayHavenEvent.VIEW_DISMISSED, "{\"error\":1}"});
            }

            PlayHavenCallback(new Object[]{RexPlayHavenEvent.VIEW_DISMISSED, "{}"});
        }
    };


    // Open, presents an open request.
    public static void OpenRequest() {
        // Sent with the context from Configure; nothing is reported back to the game.
        OpenRequest open = new OpenRequest();
        open.send(_context);
    }

    // Content Request
    public static void ContentRequest(final String contentId)
    {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {

                ContentRequest content = new ContentRequest(contentId);
                content.setResponseHandler(new RequestListener() {
                    // On success the loaded HTML itself is the event data; on failure the data is
                    // the requested content ID, so the game can tell which request failed.
                    public synchronized void handleResponse(Context context, String html) {
                        // send as cb
                        PlayHavenCallback(new Object[]{RexPlayHavenEvent.CONTENT_LOADED, html});
                    }

                    public synchronized void handleResponse(Context context, PlayHavenException error) {
                        PlayHavenCallback(new Object[]{RexPlayHavenEvent.CONTENT_FAILED_TO_LOAD, contentId });
                    }
                });
                content.send(RexPlayHaven._context);
            }
        });

    }

    // FullScreen View
    public static void FullScreen( String tag )
    {
        // The full-screen view runs as its own activity; its purchase and reward results come back
        // through ActivityResult, not phListener.
        GameActivity.getInstance().startActivityForResult(FullScreen.createIntent(RexPlayHaven._context ,tag ), REQUEST_CODE_PURCHASE);
    }

    public static void ViewPreload( final String tag )
    {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {

                // Preloading finishes later, so ViewPreloadHasContent returns false until the
                // placement has loaded; preloading the same tag again replaces the earlier entry
                // in the map.
                Placement p = new Placement(tag);
                p.preload(RexPlayHaven._context);
                _placements.put(tag, p);
            }
        });

    }

    public static void ViewPreloadDelete( final String tag )
    {
        // An unknown tag is ignored.
        if (_placements.get(tag) != null) {
            _placements.remove(tag);
        }
    }

    public static boolean ViewPreloadHasContent( String tag )
    {
        Placement pl = _placements.get(tag);
        if (pl != null) {
            // True only once the placement has loaded and has something to show; an unknown tag
            // gives false.
            return (pl.isLoaded() && !pl.isEmpty());
        } else {
            return false;
        }
    }

    public static void ViewPreloadShow( final String tag )
    {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {

                // A tag that was never preloaded, or was deleted, is reported as a dismissal with
                // {"error":1}, so the game is not left waiting for a view that never opens.
                if (_placements.get(tag) == null) {
                    PlayHavenCallback(new Object[]{RexPlayHavenEvent.VIEW_DISMISSED, "{\"error\":1}"});
                }else{

                    window = new RWindowed(RexPlayHaven._context);
                    window.setPlayHavenListener(phListener);

                    // The placement stays in the map after it is shown; ViewPreloadDelete removes
                    // it.
                    window.setPlacement(_placements.get(tag));

                    window.show();
                }

            }
        });

    }

    public static void View( final String placementTag )
    {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {

                // Shows a placement by tag without preloading; its results reach the game through
                // phListener, as with a preloaded view.
                new RWindowed(RexPlayHaven._context, placementTag, RexPlayHaven.phListener).show();
            }
        });

    }

    public static void TrackIAP(String sku, String store, String orderId, int quantity, String result) {

        Purchase purchase = new Purchase();
        purchase.setSKU(sku);
        purchase.setStore(store);
        purchase.setOrderId(orderId);
        purchase.setQuantity(quantity);
        // result is matched case-sensitively; e.g. "cancel" gives Cancelled, while "Cancel" or any
        // other text leaves Unset. A null result throws here.
        Purchase.Result purchasedResult = Purchase.Result.Unset;
        if (result.equals("buy")) {
            purchasedResult = Purchase.Result.Bought;
        } else if (result.equals("cancel")) {
            purchasedResult = Purchase.Result.Cancelled;
        } else if (result.equals("invalid")) {
            purchasedResult = Purchase.Result.Invalid;
        } else if (result.equals("owned")) {
            purchasedResult = Purchase.Result.Owned;
        } else if (result.equals("error")) {
            purchasedResult =  Purchase.Result.Error;
        }

        purchase.setResult(purchasedResult);
        PurchaseTrackingRequest purchaseRequest = new PurchaseTrackingRequest(purchase);
        purchaseRequest.send(_context);
    }

    
    // Responds if a view has purchase/reward
    @SuppressWarnings("unchecked")
    public static void ActivityResult(
        int requestCode,
        int resultCode,
        Intent data
    ){

        // With no intent, or no data bundle in it, nothing is posted; unlike phListener, no
        // VIEW_DISMISSED event is sent from here for any result.
        if(data != null){

            PlayHavenView.DismissType eDismiss = (PlayHavenView.DismissType) data.getSerializableExtra("dismissType");
            Bundle bundle = data.getBundleExtra("data");

            if (bundle != null) {

                if (eDismiss == PlayHavenView.DismissType.Purchase) {

                    List<Purchase> purchases = bundle.getParcelableArrayList("data.purchase");

                    for (Purchase p : purchases) {

                        try {
                            JSONObject response = new JSONObject();
                            response.put("SKU", p.getSKU());
                            response.put("title", p.getTitle());
                            response.put("signature", p.getSignature());
                            response.put("price", p.getPrice());
                            PlayHavenCallback(new Object[]{RexPlayHavenEvent.RECEIVED_VGP, response.toString()});

                        } catch (JSONException error) {
                            throw new RuntimeException(error);
                        }
                    }
                }


                if (eDismiss == PlayHavenView.DismissType.Reward) {

                    List<Reward> rewards = bundle.getParcelableArrayList("data.reward");

                    for (Reward r : rewards) {

                        try {
                            JSONObject response = new JSONObject();
                            response.put("quantity", r.getQuantity());
                            response.put("receipt", r.getReceipt());
                            response.put("tag", r.getTag());
                            response.put("signature", r.getSignature());
                            PlayHavenCallback(new Object[]{RexPlayHavenEvent.RECEIVED_REWARD, response.toString()});

                        } catch (JSONException error) {
                            throw new RuntimeException(error);
                        }

                    }

                }

            }
        }

    }
}
