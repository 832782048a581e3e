/*
 * Bridges the Flurry analytics and ads SDKs to the game: static methods start and end the
 * analytics session, log events, and fetch and show ads inside one full-screen FrameLayout laid
 * over the activity. Ad callbacks from the listener are handed to the GL thread, which pushes an
 * event code and the ad space name onto two parallel queues. The game polls them with GetEventType
 * and then GetEventAdSpace for each event, so the pairs stay aligned. Init must run before ads are
 * fetched or callbacks are kept, since it creates the container and picks up the GL surface.
 */
package racoon.extensions;

import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.haxe.nme.GameActivity;

public class RexFlurry
{
		/**
		 * Key from the first accepted OnStartSession; it is kept after OnEndSession so
		 * RestoreSession can reuse it.
		 */
		static String _apiKey = "";
        /**
         * True while a session is open or has been requested; OnStartSession, RestoreSession and
         * OnEndSession are the only writers.
         */
        static boolean _start;
    private static ConcurrentLinkedQueue<Integer> _eventType = new ConcurrentLinkedQueue<Integer>();
    private static ConcurrentLinkedQueue<String> _eventAdSpace = new ConcurrentLinkedQueue<String>();
    private static ConcurrentLinkedQueue<Object[]> _retain = new ConcurrentLinkedQueue<Object[]>();

    static FrameLayout mBanner;
    static GLSurfaceView _mSurface;

    /**
     * Callbacks are dropped while _mSurface is null, that is before Init. Otherwise both offers
     * run in one GL-thread task, so each code lands at the same queue position as its ad space.
     * params[0] must be an Integer and params[1] a String, or the cast throws inside that task.
     */
    public static void FlurryCallback(final Object[] params)
	{	
	    if (_mSurface != null)
    	{
	        _mSurface.queueEvent(new Runnable()
	        {
	            @Override 
	            public void run() 
	            {
	                _eventType.offer((Integer)params[0]);
                    _eventAdSpace.offer((String)params[1]);
                }
	        });
        }
    }

    public static int GetEventType()
    {
        // Returns -1 when no event waits; otherwise it removes and returns the oldest code.
        return _eventType.peek() == null ? -1 : _eventType.poll().intValue();
    }

    public static String GetEventAdSpace()
    {
        // Empty string when nothing waits; call it after GetEventType for the same event.
        return _eventAdSpace.peek() == null ? "" : _eventAdSpace.poll();
    }

    /**
     * Only the callbacks that call FlurryCallback produce events; onRendered and onApplicationExit
     * queue nothing.
     */
    static FlurryAdListener listener = new FlurryAdListener()
    {
		public void spaceDidReceiveAd(String adSpace)
		{
			FlurryCallback(new Object []{RexFlurryEvent.DID_RECEIVE_AD, adSpace });
		}

		public void spaceDidFailToReceiveAd(String adSpace)
		{
			FlurryCallback(new Object []{RexFlurryEvent.DID_FAIL_TO_RECEIVE_AD, adSpace });
		}

		public void onRendered(String adSpace)
		{	
		}

        public void onRenderFailed(String adSpace)
		{
			FlurryCallback(new Object []{RexFlurryEvent.RENDER_FAILED, adSpace });			
		}

		public void onVideoCompleted(String adSpace) 
		{	
			FlurryCallback(new Object []{RexFlurryEvent.VIDEO_COMPLETED, adSpace });
		}

		public void onAdClicked(String adSpace)
		{	
			FlurryCallback(new Object []{RexFlurryEvent.AD_CLICKED, adSpace });
		}

        public void onAdOpened(String adSpace)
		{	
			FlurryCallback(new Object []{RexFlurryEvent.AD_OPENED, adSpace });
		}

        public void onAdClosed(String adSpace)
        {
            FlurryCallback(new Object []{RexFlurryEvent.AD_CLOSED, adSpace });
        }

        public void onApplicationExit(java.lang.String adSpace)
        {
        }

        // Every ad is allowed to display, whatever its space or type.
        public boolean shouldDisplayAd(String adSpace, FlurryAdType type) 
		{  
			return true;  
		}	
	};

	public static void Init()
	{	
	    // The container is made and added only once; a later Init keeps it.
	    if (mBanner == null)
	    {
	        mBanner = new FrameLayout(GameActivity.getInstance());
	        final FrameLayout banner = mBanner;
	        GameActivity.getInstance().runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
	                GameActivity.getInstance().addContentView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	            }
	        });
	    }
        // Read on every call, so a later Init picks up a replaced surface.
        _mSurface =  GameActivity.getInstance().mView;
		FlurryAds.setAdListener(listener);
	}
		
	public static void InitializeAds()
	{
		FlurryAds.initializeAds(GameActivity.getInstance());
	}
	
	/**
	 * RestoreSession runs first on the calling thread, so a session closed by OnEndSession is
	 * reopened before the fetch is queued.
	 */
	public static void FetchAd(final String adSpace, final int size)
	{
        RestoreSession();

        if (GameActivity.getInstance() != null)
    	{
			GameActivity.getInstance().runOnUiThread(new Runnable()
    		{
    			public void run()
    			{
    				FlurryAdSize adSize = FlurryAdSize.FULLSCREEN;
    				// 0 maps to BANNER_TOP, 1 to BANNER_BOTTOM, and 2 or any other value, say 7,
    				// to FULLSCREEN.
    				switch(size)
    				{
    				case 0:
    				 adSize = FlurryAdSize.BANNER_TOP;
    					break;
    				case 1:
    				 adSize = FlurryAdSize.BANNER_BOTTOM;	
    					break;
    				case 2:
    				 adSize = FlurryAdSize.FULLSCREEN;	
    					break;
    				}

                    // Without Init the container is null and the fetch is skipped with no event.
                    if (mBanner != null)
                    {
                        FlurryAds.fetchAd(GameActivity.getInstance(), adSpace, mBanner, adSize);
                    }
    			}
    		});
    	}
	}

	public static void EnableTestAds(boolean enable)
	{
        RestoreSession();
		FlurryAds.enableTestAds(enable);
	}

	public static void DisplayAd(final String adSpace)
	{
        RestoreSession();
		GameActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
                // Shows the ad for adSpace inside the container made by Init.
                FlurryAds.displayAd(GameActivity.getInstance(), adSpace, mBanner);
			}
		});
	}

    /**
     * Runs on the calling thread rather than the UI thread, uses the same size mapping as FetchAd,
     * passes timeout straight through and returns the SDK's boolean unchanged.
     */
    public static boolean GetAd(final String adSpace, int size, final int timeout)
    {
        FlurryAdSize adSize = FlurryAdSize.FULLSCREEN;
        switch(size)
        {
        case 0:
         adSize = FlurryAdSize.BANNER_TOP;
            break;
        case 1:
         adSize = FlurryAdSize.BANNER_BOTTOM;
            break;
        case 2:
         adSize = FlurryAdSize.FULLSCREEN;
            break;
        }

        return FlurryAds.getAd(GameActivity.getInstance(), adSpace, mBanner, adSize, timeout);
    }

	public static void OnStartSession(final String apiKey)
	{
        // Only a call made while no session is open does anything; a later key is ignored until
        // OnEndSession.
        if (!_start)
        {
            _apiKey = apiKey;
    	    GameActivity.getInstance().runOnUiThread(new Runnable()
    	    {
    		    public void run()
    		    {
    	    		FlurryAgent.onStartSession(GameActivity.getInstance(), apiKey);
				    FlurryAgent.setLogEnabled(true);
		            FlurryAgent.setLogEvents(true);
    		    }
    	    });

            // Set on the calling thread before the UI task runs, so a second call made in between
            // is already refused.
            _start = true;
        }
	}

    public static void RestoreSession()
    {
        // Reopens synchronously on the calling thread, and only when a key was stored and the
        // session is closed.
        if (!_apiKey.equals("") && !_start)
        {
            FlurryAgent.onStartSession(GameActivity.getInstance(), _apiKey); 

            _start = true;
        }
    }

	public static void LogEvent(final String eventName, final String paramKeys[], final String paramValues[], final boolean timedEvent)
	{
    	    GameActivity.getInstance().runOnUiThread(new Runnable()
    	    {
    		    public void run()
    		    {
	            	Map<String, String> map = new HashMap<String,String>();
					// paramValues must be at least as long as paramKeys; a repeated key keeps its
					// last value.
					for (int i=0;i<paramKeys.length;i++)
					{
                        map.put(paramKeys[i], paramValues[i]);
                    }
					
	            	FlurryAgent.logEvent(eventName, map, timedEvent);  
                }
        	});
	}

    public static void EndTimedEvent(final String eventName)
	{
    	GameActivity.getInstance().runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
            	FlurryAgent.endTimedEvent(eventName);
            }
    	});
	}
	
	public static void OnEndSession()
    {
        // Does nothing before a session starts or without an activity; afterwards _start is
        // cleared so RestoreSession can reopen.
        if (GameActivity.getInstance() != null && _start)
        {
			FlurryAgent.onEndSession(GameActivity.getInstance());
            _start = false;
        }
    }
}
