/*
 * Manages Google Mobile Ads banners for the game: Init adds one full-screen RelativeLayout over
 * the activity, and AddBanner creates a bottom-centred banner per ad unit id, kept in a map keyed
 * by that id. Show, Hide and Delete look banners up by id on the UI thread, while the lifecycle
 * methods pause, resume or destroy every stored banner. Load success and failure become event
 * codes queued on the GL thread and read through GetEventType. Init must run before any other
 * call, as it sets the surface, the map and the layout.
 */
package racoon.extensions;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.haxe.nme.GameActivity;

public class RexGoogleAds
{
	/**
	 * Guards the one-time creation of the map and layout; it is set before the UI task has added
	 * the layout.
	 */
	static boolean init = false;
	static HashMap<String, AdView> banners;
	private static GLSurfaceView _mSurface;   
    static RelativeLayout rl;

	private static ConcurrentLinkedQueue<Integer> _eventType = new ConcurrentLinkedQueue<Integer>();

	/**
	 * Queues the code from a GL-thread task; _mSurface comes from Init, which must already have
	 * run.
	 */
	private static void GoogleAdsCallback(final Object[] params)
	{				
		_mSurface.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{		
				_eventType.offer((Integer)params[0]);
			}
		});	  
    }	  

    public static int GetEventType()
    {
    	// Returns -1 when no event waits.
    	return _eventType.peek() == null ? -1 : _eventType.poll().intValue();
    }

    public static void Init()
    {
        // Read on every call, so a later Init picks up a replaced surface.
        _mSurface =  GameActivity.getInstance().mView;

        if (!init)
		{
			// The map is made on the calling thread and the layout on the UI thread; tasks posted
			// later by AddBanner run after this one, so rl is set by the time they use it.
			banners = new HashMap<String, AdView>();
            GameActivity.getInstance().runOnUiThread(new Runnable()
            {
	            public void run()
	            {
	        	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT); 
	        	    rl = new RelativeLayout(GameActivity.getInstance());
	        	    GameActivity.getInstance().addContentView(rl, params);
		        }
            });
        
        	init = true;
		}
    }

	public static void AddBanner(final String unitId)
	{
		GameActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
			    Log.v("view", "ADMOB");
		        // Times the AdView constructor and logs the elapsed milliseconds.
		        long start = System.currentTimeMillis();  

		        AdView banner = new AdView(GameActivity.getInstance());

			    Log.v("view", String.valueOf(System.currentTimeMillis() - start));
		        
				banner.setAdUnitId(unitId);
				banner.setAdSize(AdSize.BANNER);
                
				// Reusing a unit id replaces the map entry, and the old banner is taken down.
				AdView replaced = banners.put(unitId, banner);
				if (replaced != null)
				{
					rl.removeView(replaced);
					replaced.destroy();
				}
				
			    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        // Together these rules centre the banner along the bottom edge.
		        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    	        AdRequest adRequest  = new AdRequest.Builder().build();
    	        banner.loadAd(adRequest);		  
    	        rl.addView(banner, params);
				
				banner.setAdListener(new AdListener()
				{
		            @Override
		            public void onAdLoaded()
		            {
		            	// Loaded and failed loads are the only callbacks that queue events; the
		            	// other three give focus back to the game view.
		            	GoogleAdsCallback(new Object[]{RexGoogleAdsEvent.BANNER_AVAILABLE});
		            }

		            @Override
		            public void onAdFailedToLoad(int errorCode)
		            {
		            	GoogleAdsCallback(new Object[]{RexGoogleAdsEvent.BANNER_NOT_AVAILABLE});
		            }
		            
		            @Override
		            public void onAdOpened()
		            {
						GameActivity.getInstance().mView.requestFocus();  
		            }

		            @Override
		            public void onAdClosed() 
		            {
						GameActivity.getInstance().mView.requestFocus();  
		            }

		            @Override
		            public void onAdLeftApplication() 
		            {
						GameActivity.getInstance().mView.requestFocus();  
		            }
				});
			}
		});
	}	
	
	public static void Hide(final String unitId)
	{
		GameActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
		        // An unknown id does nothing.
		        if (banners.containsKey(unitId))
		        {
		        	// GONE also frees the banner's space in the layout, unlike INVISIBLE.
		        	banners.get(unitId).setVisibility(View.GONE);		
		        }
		    }   
		 });   
	}	

	public static void Show(final String unitId)
	{
		GameActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
		        if (banners.containsKey(unitId))
		        {	    		    	
		        	banners.get(unitId).setVisibility(View.VISIBLE);		
		        }
		    }   
		 });   
	}	

	public static void Delete(final String unitId)
	{
		GameActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
		        if (banners.containsKey(unitId))
		        {	    		    	
		        	// Removed from both the layout and the map, and destroyed. Later Show or Hide
		        	// calls for this id do nothing.
		        	rl.removeView(banners.get(unitId));
		        	banners.remove(unitId).destroy();
                }
		    }   
		 });   
	}	
	
	public static int GetBannerHeight()
	{
		// Converts 50 density-independent pixels, the height of AdSize.BANNER, to pixels and
		// truncates; a density of 2.0 gives 100 and 1.5 gives 75.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, GameActivity.getInstance().getResources().getDisplayMetrics()); 
	}	

	public static void OnPause() 
	{
	    // Null only before the first Init; these loops run on the calling thread, not through
	    // runOnUiThread.
	    if (banners != null)
	    {
			for (String k : banners.keySet())
			{
				banners.get(k).pause();
			}
	    }
	}	

	public static void OnResume()
	{
	    if (banners != null)
	    {
			for (String k : banners.keySet())
			{
				banners.get(k).resume();
			}
		}
	}	
	
	public static void OnDestroy()
	{
		if(banners != null)
		{
			// Destroys each banner but leaves its map entry in place.
			for (String k : banners.keySet())
			{
				banners.get(k).destroy();
			}
		}
	}	
}
