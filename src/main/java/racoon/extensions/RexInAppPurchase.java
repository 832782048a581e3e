/*
 * Drives Google Play in-app billing through IInAppBillingService, passing API version 3 on each
 * call. Init binds the billing service. When the connection arrives, owned items are consumed and
 * any product query made before the connection is replayed. RegisterProducts fetches SKU details
 * in the background, PurchaseProduct launches the buy flow, and ActivityResult consumes the bought
 * item when it was flagged consumable. Outcomes become (type, id, data) events, queued on the GL
 * thread and read through the three getters. The purchase SKU, the consumable flag and the
 * callback live in static fields, so only one purchase is tracked at a time.
 */
package racoon.extensions;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.haxe.nme.GameActivity;
import org.haxe.nme.HaxeObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RexInAppPurchase {
	/**
	 * Parallel queues: the entries at one position across all three form a single event.
	 */
	private static ConcurrentLinkedQueue<Integer> _eventType = new ConcurrentLinkedQueue<Integer>();
	private static ConcurrentLinkedQueue<String> _eventId = new ConcurrentLinkedQueue<String>();
	private static ConcurrentLinkedQueue<String> _eventData = new ConcurrentLinkedQueue<String>();
	private static ConcurrentLinkedQueue<Object[]> _retain = new ConcurrentLinkedQueue<Object[]>();
	
	private static boolean _purchaseConsumable;
	private static String _purchaseSKU;
	private static HaxeObject _purchaseCallback;
	
	private static GLSurfaceView _mSurface;
			
	/**
	 * Before Init has set the surface, offers happen directly on the calling thread. After that
	 * they go through the GL thread, which keeps the three offers of one event together in order.
	 */
	private static void IAPCallback(final HaxeObject callback, final Object[] params){
		if(_mSurface != null){
			_mSurface.queueEvent(new Runnable() {
				@Override
				public void run() {
					_eventType.offer((Integer) params[0]);
					_eventId.offer((String) params[1]);
					_eventData.offer((String) params[2]);
				}
			});
		}
		else{
			_eventType.offer((Integer) params[0]);
			_eventId.offer((String) params[1]);
			_eventData.offer((String) params[2]);
		}
	}
	
	public static int GetEventType() {
		return (_eventType.peek() == null) ? -1: _eventType.poll();
	}
	
	public static String GetEventId() {
		return (_eventId.peek() == null) ? "": _eventId.poll();
	}
	
	public static String GetEventData() {
		return (_eventData.peek() == null) ? "": _eventData.poll();
	}
	
	private static IInAppBillingService _mService;
	/**
	 * A product query made before the service connected; only the latest one is kept, and it is
	 * replayed once in onServiceConnected.
	 */
	private static String[] pendingProductId;
	private static HaxeObject pendingCallback;
	
	/**
	 * The explicit package makes the bind intent target only the Play Store's billing service;
	 * mServiceConn then sets _mService asynchronously.
	 */
	public static void Init(){
		_mSurface = GameActivity.getInstance().mView;
		Intent serviceIntent =
				          new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
				    
		GameActivity.getInstance().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	static ServiceConnection mServiceConn = new ServiceConnection() {
		   @Override
		   public void onServiceDisconnected(ComponentName name) {
		       _mService = null;
		   }

		   @Override
		   public void onServiceConnected(ComponentName name, 
		      IBinder service) {
		       // Owned items are consumed first, then the saved product query is rerun and
		       // cleared.
		       _mService = IInAppBillingService.Stub.asInterface(service);
		       ReconsumeProduct();
		       if(pendingProductId != null){
		    	   RegisterProducts(pendingProductId, pendingCallback);
		    	   pendingProductId = null;
		    	   pendingCallback = null;
		       }
		   }
	};
	
	/**
	 * Consumes every in-app item the service reports as owned, each through ConsumeProduct, so
	 * each success also queues a COMPLETE_TRANSACTION event. It does not check the consumable
	 * flag. With a null continuation token, only the first page of owned items is read.
	 */
	private static void ReconsumeProduct(){
		Bundle ownedItems = null;
		int response = 0;
		try {
			ownedItems = _mService.getPurchases(3, GameActivity.getInstance().getPackageName(), "inapp", null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if(ownedItems != null){
			response = ownedItems.getInt("RESPONSE_CODE");
			// Response code 0 is the billing API's OK result.
			if (response == 0) {
			   ArrayList<String> ownedSkus =
			      ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			   ArrayList<String>  purchaseDataList =
			      ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			   if(ownedSkus != null && purchaseDataList != null){
				   for (int i = 0; i < purchaseDataList.size(); ++i) {
					   try {
				    	  JSONObject jsonPurchaseInfo = new JSONObject(purchaseDataList.get(i));
				    	  String productId = jsonPurchaseInfo.getString("productId");
				    	  String purchaseToken = jsonPurchaseInfo.getString("purchaseToken");
				    	  // Purchase entries whose JSON cannot be parsed are skipped without any
				    	  // event.
				    	  ConsumeProduct(productId, purchaseToken);
					   } catch (JSONException e) {
						   
					   }
				   }
			   }
			}
		}
	}
	
	/**
	 * Builds the SKU list on the UI thread, then queries details in an AsyncTask because
	 * getSkuDetails is a blocking service call. A successful result is queued as data such as
	 * {"data":[{"productIdentifier":"coins","priceAsString":"$0.99"}]}.
	 */
	public static void RegisterProducts(final String[] productIdentifiers, final HaxeObject callback){
		GameActivity.getInstance().runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	
		    	final ArrayList<String> skuList = new ArrayList<String>() ;
			    for(int i=0;i<productIdentifiers.length;i++){
			    	skuList.add(productIdentifiers[i]);
			    }
			    final Bundle querySkus = new Bundle();

				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);    
			    
			    AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>(){
			    	@Override
			        protected Object[] doInBackground(Void... params){
			            try {
			            	// If the service is not bound yet, the query is saved and null is
			            	// returned, so onPostExecute queues nothing until onServiceConnected
			            	// reruns it.
			            	if(_mService == null){
			            		pendingProductId = productIdentifiers;
			            		pendingCallback = callback;
			            		return null;
			            	}
			                Bundle skuDetails = _mService.getSkuDetails(3,
			                                                            GameActivity.getInstance().getPackageName(),
			                                                            "inapp",
			                                                            querySkus);
			                  
			                int response = skuDetails.getInt("RESPONSE_CODE");
			                if (response == 0) {
			                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			                    
			                    
			                    // parse JSON string
			    				JSONObject productJSON;
								try {
									JSONArray productArray = new JSONArray();
									JSONObject productData = new JSONObject();
									for (String thisResponse : responseList) {
										productJSON = new JSONObject(thisResponse);
										
										JSONObject productJSONData = new JSONObject();
										productJSONData.put("productIdentifier", productJSON.getString("productId"));
										productJSONData.put("priceAsString", productJSON.getString("price"));
										
									    productArray.put(productJSONData);
									}
									
								    productData.put("data",productArray);
								    return new Object[] { IAPEvent.RECEIVE_PRODUCTS, "", productData.toString()};
								} catch (JSONException e) {
									Log.i("trace", "JSONException");
								}
			                } else {
			                    // A non-zero response code is reported as a decimal string in the
			                    // event data, for example "5".
			                    return new Object[] { IAPEvent.RECEIVE_PRODUCTS_FAILED, "", String.valueOf(response)};
			                }
			                
			            }catch(RemoteException e){
			            	Log.i("trace", "RemoteException");
			            }
			            
			            // A JSON or remote failure ends here with null, and the game receives no
			            // event.
			            return null;
			        }
			        
			        @Override
			        protected void onPostExecute(Object[] results){
			        	if(results != null)
			        		IAPCallback(callback, results);
			        }     
			   };
			   
			   // From Honeycomb on, execute() uses a serial executor, so the thread pool keeps
			   // this query from waiting behind other AsyncTasks.
			   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
				 
			     task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
			   } else { 
			     task.execute();
			   }
		    }
		});
	}
	
	/**
	 * The SKU, flag and callback are stored first because ActivityResult and ConsumeProduct read
	 * them later. The SKU is also sent as the developer payload. The service must already be
	 * bound.
	 */
	public static void PurchaseProduct(String productIdentifier, boolean isConsumable, HaxeObject callback){
		_purchaseCallback = callback;
		_purchaseConsumable = isConsumable;
		_purchaseSKU = productIdentifier;
		
        Bundle buyIntentBundle = null;
		try {
			buyIntentBundle = _mService.getBuyIntent(3, GameActivity.getInstance().getPackageName(),
					productIdentifier, "inapp", productIdentifier);
		} catch (RemoteException e) {
			Log.i("trace", "android.os.RemoteException");
		} 
		
		int _responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
		if(_responseCode == 0){
	        // The buy screen is started with request code 1001, the code ActivityResult checks
	        // for.
	        final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");   
	        
	        _mSurface.queueEvent(new Runnable() {
				@Override
				public void run() {
					try {
						GameActivity.getInstance().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
			                Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					} catch (IntentSender.SendIntentException e) {
						Log.i("trace", "android.content.IntentSender.SendIntentException");
					}
				}
			});
		}else{
			// Code 7 means the item is already owned. For a consumable, owned items are consumed
			// so it can be bought again, and the game gets COMPLETE_TRANSACTION instead of a buy
			// screen. Other non-zero codes queue no event.
			if(_responseCode == 7 && isConsumable){
				ReconsumeProduct();
			}
		}
	}
	
	/**
	 * The host activity must forward its results here; only request 1001 is handled. A successful
	 * purchase that is not consumable queues no event.
	 */
	public static void ActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == 1001) {           
	           int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	           String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	           String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	           
	           if (resultCode == Activity.RESULT_OK && responseCode == 0) {
	               JSONObject jsonPurchaseInfo;
	               String productId;
	               String purchaseToken;
				try {
					jsonPurchaseInfo = new JSONObject(purchaseData);
		               productId = jsonPurchaseInfo.getString("productId");
		               if(_purchaseConsumable == true){
							purchaseToken = jsonPurchaseInfo.getString("purchaseToken");
							ConsumeProduct(productId, purchaseToken);
		               }
				} catch (JSONException e) {
					e.printStackTrace();
				}
	           }else{
	        	   // Cancellation or an error response reports the remembered SKU as both the id
	        	   // and the data.
	        	   IAPCallback(_purchaseCallback,new Object[] { IAPEvent.FAILED_CANCELED_TRANSACTION, _purchaseSKU, _purchaseSKU });
	           }
	       }
	}
	
	/**
	 * A response of 0 queues COMPLETE_TRANSACTION, a RemoteException queues FAILED_TRANSACTION,
	 * and any other response queues nothing. The product id fills both the id and the data fields.
	 */
	private static void ConsumeProduct(String productId, String purchaseToken){
		int response;
		try {
			response = _mService.consumePurchase(3, GameActivity.getInstance().getPackageName(),
											purchaseToken);
			if (response == 0) {
				IAPCallback(_purchaseCallback,new Object[] { IAPEvent.COMPLETE_TRANSACTION, productId, productId });
			}
		} catch (RemoteException e) {
			IAPCallback(_purchaseCallback,new Object[] { IAPEvent.FAILED_TRANSACTION, productId, productId });
		}
	}
	
	/**
	 * Unbinding a service that was never bound throws IllegalArgumentException, which is caught
	 * and printed here.
	 */
	public static void Destroy(Activity activity){
        if (mServiceConn != null) {
        	try{
                activity.unbindService(mServiceConn);
        	}catch(IllegalArgumentException exception){
        		exception.printStackTrace();
        	}
        }
	}
}
