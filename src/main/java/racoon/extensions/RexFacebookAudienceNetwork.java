/*
 * Shows banner ads in a full-screen RelativeLayout laid over the game view and reports their load
 * results to the GL thread. Init captures the game view and, only on its first call, creates the
 * banner map and, on the UI thread, the overlay layout. AddBanner creates a 320x50 banner pinned
 * bottom-centre and starts its load. Its listener queues BANNER_AVAILABLE or BANNER_NOT_AVAILABLE,
 * which the game drains through GetEventType. Hide, Show and Delete act only on placement ids
 * present in the map, and OnDestroy destroys each banner still held.
 */
package racoon.extensions;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.haxe.nme.GameActivity;

public class RexFacebookAudienceNetwork
{
	private static GLSurfaceView _mSurface;
	/**
	 * Holds codes only, because banner events carry no amount or id.
	 */
	private static ConcurrentLinkedQueue <Integer> _eventType = new ConcurrentLinkedQueue<Integer>();
	
	private static void FacebookAudienceNetworkCallback (final Object[] params)
	{
		_mSurface.queueEvent (new Runnable () {
			public void run ()
			{
				_eventType.offer ((Integer)params[0]);
			}
		});
	}
	
	public static int GetEventType ()
	{
		// Returns -1 when no event is waiting.
		return _eventType.peek () == null ? -1 : _eventType.poll ();
	}
	
	/**
	 * Guards the one-time setup, so repeated Init calls only refresh _mSurface and never add a
	 * second overlay.
	 */
	static boolean init = false;
	
	public static void Init ()
	{
		_mSurface = GameActivity.getInstance().mView;
		
		if (!init)
		{
			// Init must run before the other banner methods, since banners and rl are assigned
			// only here.
			banners = new HashMap<String, AdView> ();
			
			GameActivity.getInstance ().runOnUiThread (new Runnable ()
			{
				public void run ()
				{
					AdSettings.addTestDevice ("YOUR_TEST_DEVICE_HASH");
					// The overlay fills the screen so that banners can align to its bottom edge.
					LayoutParams params = new LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					rl = new RelativeLayout (GameActivity.getInstance ());
					GameActivity.getInstance ().addContentView (rl, params);
				}
			});
			init = true;
		}
	}
	
	static HashMap<String, AdView> banners;
	static RelativeLayout rl;
	
	public static void AddBanner (final String placementId)
	{
		GameActivity.getInstance ().runOnUiThread (new Runnable () {
			public void run () 
			{
				Log.v ("view", "FACEBOOK");
				
				// Times the AdView construction in milliseconds for the log.
				long old = System.currentTimeMillis ();
				final AdView adView = new AdView (GameActivity.getInstance (), placementId, AdSize.BANNER_320_50);
				Log.v ("view", String.valueOf (System.currentTimeMillis () - old));
				
				// The map holds only the latest view per id; an earlier one is taken down.
				AdView replaced = banners.put (placementId, adView);
				if (replaced != null)
				{
					rl.removeView (replaced);
					replaced.destroy ();
				}
				
				// WRAP_CONTENT plus these two rules puts the banner centred at the bottom of rl.
				LayoutParams params = new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule (RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				params.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				
				rl.addView (adView, params);
				
				// The listener is set before loadAd is called, so the load's result reaches it.
				adView.setAdListener (new AdListener () {
					
					@Override
					public void onAdLoaded (Ad ad)
					{
						FacebookAudienceNetworkCallback (new Object[] {
							RexFacebookAudienceNetworkEvent.BANNER_AVAILABLE
						});
					}
					
					@Override
					public void onError (Ad ad, AdError e)
					{
						FacebookAudienceNetworkCallback (new Object[] {
							RexFacebookAudienceNetworkEvent.BANNER_NOT_AVAILABLE
						});
					}
					
					@Override
					public void onAdClicked (Ad ad)
					{
						// Focus goes back to mView after a click.
						GameActivity.getInstance ().mView.requestFocus ();
					}
				});
				adView.loadAd ();
			}
		});
	}
	
	public static void Hide (final String placementId)
	{
		GameActivity.getInstance ().runOnUiThread (new Runnable () {
			
			@Override
			public void run ()
			{
				// Unknown ids are ignored. Hidden banners keep their map entry and can be shown
				// again.
				if (banners.containsKey (placementId))
					banners.get (placementId).setVisibility (View.GONE);
			}
		});
	}
	
	public static void Show (final String placementId)
	{
		GameActivity.getInstance ().runOnUiThread (new Runnable () {
			
			@Override
			public void run ()
			{
				if (banners.containsKey (placementId))
					banners.get (placementId).setVisibility (View.VISIBLE);
			}
		});
	}
	
	public static void Delete (final String placementId)
	{
		GameActivity.getInstance ().runOnUiThread (new Runnable ()
		{
			
			@Override
			public void run ()
			{
				if (banners.containsKey (placementId))
				{
					// The view is detached from the layout before its map entry is dropped, and
					// then destroyed.
					rl.removeView (banners.get (placementId));
					// remove returns the stored view, so the destroy call acts on the same banner
					// that was just detached.
					banners.remove (placementId).destroy ();
				}
			}
		});
	}
	
	/**
	 * On a screen with density 2.0 this returns 100 pixels. Fractional results are truncated by
	 * the cast.
	 */
	public static int GetBannerHeight ()
	{
		// BANNER_320_50 is 50dp tall
		return (int)TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 50, GameActivity.getInstance ().getResources ().getDisplayMetrics ());
	}
	
	public static void OnDestroy ()
	{
		// banners is null if Init never ran. Banners are destroyed but stay in the map and in the
		// layout.
		if (banners != null)
			for (String key : banners.keySet ())
			{
				banners.get (key).destroy ();
			}
	}
}
