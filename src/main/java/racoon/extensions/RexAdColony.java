/*
 * Bridges a video-ad library to the game loop through one singleton listener. Configure stores the
 * game view and zone ids, then on the UI thread passes the activity, options and the singleton to
 * ak. ShowAd builds an ad for the stored zone on the UI thread and keeps its reward. When an
 * attempt finishes, the listener queues event codes and amounts onto the GL thread, where the game
 * drains them through GetEventType and GetEventAmount. HasAd reports the last availability flag
 * the listener received.
 */
package racoon.extensions;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.jirbo.adcolony.ak;
import com.jirbo.adcolony.al;
import com.jirbo.adcolony.am;
import com.jirbo.adcolony.an;
import com.jirbo.adcolony.at;
import com.jirbo.adcolony.au;
import com.jirbo.adcolony.av;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.haxe.nme.GameActivity;

public class RexAdColony implements am, an, au
{
	private static GLSurfaceView _mSurface;
	/**
	 * Parallel queues with one entry in each per event. Callers read GetEventType then
	 * GetEventAmount for each event, so the codes and amounts stay paired.
	 */
	private static ConcurrentLinkedQueue <Integer> _eventType = new ConcurrentLinkedQueue<Integer>();
	private static ConcurrentLinkedQueue <Integer> _eventAmount = new ConcurrentLinkedQueue<Integer>();
	
	private static RexAdColony instance;
	
	/**
	 * Written by onAdColonyAdAvailabilityChange and read by HasAd. It stays false until the first
	 * change arrives.
	 */
	private static boolean availability = false;
	/**
	 * Set by ShowAd and queued with EARN_REWARDS when a later attempt succeeds.
	 */
	private static int reward;
	private static String zoneId;
	
	public static RexAdColony GetInstance ()
	{
		if (instance == null)
			instance = new RexAdColony ();
		return instance;
	}
	
	public void onAdColonyAdStarted (al ad)
	{
		Log.d ("AdColony", "onAdColonyAdStarted");
	}
	
	public void onAdColonyAdAttemptFinished (al ad)
	{
		// If any of the four checks is true, the attempt counts as failed and only VIDEO_FAILED
		// with amount 0 is queued. Otherwise two events are queued in order: EARN_REWARDS carrying
		// the stored reward, then VIDEO_COMPLETE with 0.
		if (ad.a () || ad.d () || ad.b () || ad.c ())
		{
			Log.d ("AdColony", "SKIPPED?");
			AdColonyCallback (new Object[] {
				RexAdColonyEvent.VIDEO_FAILED, 0
			});
		}
		else
		{
			AdColonyCallback (new Object[] {
				RexAdColonyEvent.EARN_REWARDS, reward
			});
			AdColonyCallback (new Object[] {
				RexAdColonyEvent.VIDEO_COMPLETE, 0
			});
		}
	}
	
	public void onAdColonyAdAvailabilityChange (boolean availability, String zone_id)
	{
		// The class prefix is needed because the parameter shadows the static field.
		RexAdColony.availability = availability;
		Log.d ("AdColony", "onAdColonyAdAvailabilityChange " + (availability ? "AVAILABLE" : "NOT AVAILABLE"));
	}
	
	public void onAdColonyV4VCReward (av rewardEvent)
	{
		if (rewardEvent.a ())
		{
		}
	}
	
	/**
	 * Both offers happen in one runnable on the GL thread, so a type and its amount always enter
	 * their queues together. Configure must have run first, so that _mSurface is set.
	 */
	private static void AdColonyCallback (final Object[] params)
	{
		_mSurface.queueEvent (new Runnable () {
			public void run ()
			{
				_eventType.offer ((Integer)params[0]);
				_eventAmount.offer ((Integer)params[1]);
			}
		});
	}
	
	public static int GetEventType ()
	{
		// Returns -1 when the queue is empty.
		return _eventType.peek () == null ? -1 : _eventType.poll ();
	}
	
	public static int GetEventAmount ()
	{
		// Returns 0 when the queue is empty, the same value a failure or completion event carries.
		return _eventAmount.peek () == null ? 0 : _eventAmount.poll ();
	}
	
	public static void Configure (final String clientOptions, final String appId, final String zoneIds)
	{
		// The view and zone are stored on the calling thread. Only the ak setup is deferred to the
		// UI thread.
		_mSurface = GameActivity.getInstance().mView;
		zoneId = zoneIds;
		
		GameActivity.getInstance().runOnUiThread (new Runnable() {
			public void run()
			{
				ak.a (GameActivity.getInstance (), clientOptions, appId, zoneIds);
				ak.a ((au)GetInstance ());
				ak.a ((am)GetInstance ());
			}
		});
	}
	
	public static boolean HasAd ()
	{
		return availability;
	}
	
	public static void ShowAd ()
	{
		GameActivity.getInstance ().runOnUiThread (new Runnable () {
			
			public void run ()
			{
				// The stored reward comes from this ad, so a later successful attempt reports this
				// amount.
				at ad = new at (zoneId).a (GetInstance ()).a_8 ().b_5 ();
				reward = ad.a_10 ();
				ad.b_7 ();
			}
		});
	}
	
	public static void OnPause ()
	{
		ak.b ();
	}
	
	public static void OnResume ()
	{
		ak.a (GameActivity.getInstance ());
	}
}
