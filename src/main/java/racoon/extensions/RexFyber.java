/*
 * Connects the game to a rewarded-video offer library: Start passes it the app id, user id and
 * token, RequestOffer asks for offers, and the listeners store the returned Intent and queue
 * result events. ShowOffer launches that Intent for a result, and the host activity must forward
 * its activity results to ActivityResult, which turns the returned status into an event. Each
 * event is a code plus an amount held in two parallel queues, read by GetEventType and then
 * GetEventAmount. GetUserId returns the advertising id, or the device serial when that cannot be
 * read.
 */
package racoon.extensions;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.sponsorpay.publisher.a.a_2;
import com.sponsorpay.publisher.a.b;
import com.sponsorpay.publisher.mbe.e;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.haxe.nme.GameActivity;

public class RexFyber {
	private static GLSurfaceView _mSurface;
	
	/**
	 * Offer Intent from the last successful request; null when none is ready or once ShowOffer has
	 * taken it.
	 */
	private static Intent mIntent = null;
    
	/**
	 * Request code given to startActivityForResult; ActivityResult ignores results that carry any
	 * other code.
	 */
	private static int ACTIVITY_CODE = 1235;
	
	private static ConcurrentLinkedQueue<Integer> _eventType = new ConcurrentLinkedQueue<Integer>();
	private static ConcurrentLinkedQueue<Integer> _eventAmount = new ConcurrentLinkedQueue<Integer>();

	/**
	 * With a surface, both offers run together in one GL-thread task; without one they happen on
	 * the calling thread. Either way the code and amount of one event sit at the same position in
	 * their queues.
	 */
	private static void FyberCallback(final Object[] params)
	{
		if (_mSurface != null)
		{
			_mSurface.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{		
					_eventType.offer((Integer)params[0]);
					_eventAmount.offer((Integer)params[1]);
				}
			});
		}
		else
		{
			_eventType.offer((Integer)params[0]);
			_eventAmount.offer((Integer)params[1]);
		}
	}  


	public static int GetEventType()
	{
		return _eventType.peek() == null ? -1 : _eventType.poll().intValue();
	}

	public static int GetEventAmount()
	{
		// An empty queue yields 0, not -1, so read GetEventType first to tell no event apart from
		// a zero amount.
		return _eventAmount.peek() == null ? 0 : _eventAmount.poll().intValue();
	}
	
	private static e listener = new e()
	{
		@Override
		public void onSPBrandEngageOffersAvailable (Intent i)
		{
	        // some offers available
			Log.d("SEEJEES", "SPBrandEngage - intent available");
			
			// store it for later use
			mIntent = i;
			
			FyberCallback(new Object[]{FyberEvent.OFFERS_AVAILABLE, 0});
	    }
	    
	    @Override
		public void onSPBrandEngageOffersNotAvailable ()
	    {
	        // no offers for this user
			Log.d("SEEJEES", "SPBrandEngage - no offers for the moment");
			
			// reset intent
			mIntent = null;
			
			FyberCallback(new Object[]{FyberEvent.OFFERS_NOT_AVAILABLE, 0});
	    }

	    @Override
		public void onSPBrandEngageError (String errorMessage)
	    {
	        // an error occurred
			Log.d("SEEJEES", "SPBrandEngage - an error occurred:\n" + errorMessage);
			
			// reset intent
			mIntent = null;
			
			// An error is reported with the same event as no offers, and also clears any stored
			// Intent.
			FyberCallback(new Object[]{FyberEvent.OFFERS_NOT_AVAILABLE, 0});
	    }
	};
    
	private static b vcsListener = new b()
	{
	    @Override
	    public void onSPCurrencyServerError (final a_2 error)
	    {
	        Log.e("SEEJEES", "VCS error received - " + error.a());
			
            FyberCallback(new Object[]{FyberEvent.VIDEO_FAILED, 0});
	    }

	    @Override
	    public void onSPCurrencyDeltaReceived (final com.sponsorpay.publisher.a.e delta)
	    {
	        Log.d("SEEJEES", "VCS coins received - " + delta.a());
			
			// The delta is cast to int before queuing, so a fractional value such as 2.9 is queued
			// as 2.
			FyberCallback(new Object[]{FyberEvent.EARN_COINS, (int)delta.a()});
	    }
	};
        
	public static void Start(final String appId, final String userId, final String token)
	{
        // Expects the focused view to be the game's GLSurfaceView, since the cast throws for any
        // other view; a null focus leaves _mSurface null, and events are then queued directly.
        _mSurface =  (GLSurfaceView)GameActivity.getInstance().getCurrentFocus();
        
        GameActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// start Fyber
		        try
		        {
		            // A RuntimeException from the library is logged and swallowed, so Start
		            // reports nothing back to the caller.
		            com.sponsorpay.a_2.a(appId , userId, token, GameActivity.getInstance());
		        } 
		        catch (RuntimeException e) 
		        {
		            Log.d("SEEJEES", e.getLocalizedMessage());
		        }				
			}
		});		
	}
	
	public static void RequestOffer(final String placement)
	{	
		GameActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// start offer request
			    try 
			    {
			        com.sponsorpay.publisher.a_2.
			            a(GameActivity.getInstance(), listener, vcsListener);
			         
			    } 
			    catch (RuntimeException e) 
			    {
			        e.printStackTrace();
			        // A failed request goes through the same error handler, so the game still sees
			        // an offers-not-available event.
			        listener.onSPBrandEngageError(e.getMessage());
			    }		
			}
		});		
	}	
	
	public static boolean HasOffer()
	{
		return mIntent != null;
	}
	
	public static void ShowOffer()
	{	    
		if(mIntent != null)
		{
			// an offer for the user is available
			final Intent offerIntent = mIntent;
			// Cleared before the launch so one offer is shown only once; another RequestOffer is
			// needed for the next.
			mIntent = null;
				
			// show video
			GameActivity.getInstance().runOnUiThread(new Runnable()
			{
				public void run()
				{				
					GameActivity.getInstance().startActivityForResult(offerIntent, ACTIVITY_CODE);
				}
			});				
		}
    }	
	
	public static void ActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == ACTIVITY_CODE)
		{
			GameActivity.getInstance();
			
			// RESULT_OK with null data queues nothing; any other result code queues VIDEO_FAILED.
			if(resultCode == Activity.RESULT_OK)
			{
				if(data != null)
				{
					final String status = data.getStringExtra("ENGAGEMENT_STATUS");
										
					if(status != null)
					{
						// Only CLOSE_FINISHED counts as completion; CLOSE_ABORTED, ERROR, any
						// other status and a missing status all queue VIDEO_ABORTED.
						if(status.equals("CLOSE_FINISHED"))
						{
					        FyberCallback(new Object[]{FyberEvent.VIDEO_COMPLETE, 0});
						}
						else if(status.equals("CLOSE_ABORTED"))
						{
					        FyberCallback(new Object[]{FyberEvent.VIDEO_ABORTED, 0});
						}
						else if(status.equals("ERROR"))
						{
					        FyberCallback(new Object[]{FyberEvent.VIDEO_ABORTED, 0});
						}
						else
						{
					        FyberCallback(new Object[]{FyberEvent.VIDEO_ABORTED, 0});
						}
					}
					else
					{
						FyberCallback(new Object[]{FyberEvent.VIDEO_ABORTED, 0});
					}
				}
			}
			else
			{
			    FyberCallback(new Object[]{FyberEvent.VIDEO_FAILED, 0});			
			}
		}
	}	
	
	/**
	 * Uses the advertising id when it can be read; on any of the three checked failures it falls
	 * back to Build.SERIAL, and other exceptions propagate. The class lock lets only one call run
	 * at a time.
	 */
	public static synchronized String GetUserId()
	{
		String uuid ="";
		
		try 
		{
			uuid = AdvertisingIdClient.getAdvertisingIdInfo(GameActivity.getInstance()).getId();
		} 
		catch (IOException e)
		{
			uuid = Build.SERIAL;	
		}
		catch (GooglePlayServicesNotAvailableException e) 
		{
			uuid = Build.SERIAL;
		}
		catch (GooglePlayServicesRepairableException e) 
		{
			uuid = Build.SERIAL;
		}
		
		return uuid;		
	}
}
