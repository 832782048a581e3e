/*
 * Delivers notification launches to the game and schedules local notifications. Init reads the
 * launching intent and any intents recorded before it, turning each into a RECEIVE_NOTIFICATION
 * event of (data URI, extras as JSON) queued on the GL thread and read through three parallel
 * queues. Local notifications are AlarmManager broadcasts to RexNotificationReceiver, using
 * request code 1618 plus an index. A counter kept in shared preferences lets
 * CancelAllLocalNotification rebuild and cancel each alarm. Push channels are subscribed through
 * ParsePush.
 */
package racoon.extensions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.parse.ParseObject;
import com.parse.ParsePush;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.haxe.nme.GameActivity;
import org.haxe.nme.HaxeObject;
import org.json.JSONException;
import org.json.JSONObject;

public class RexNotification {
	private static ConcurrentLinkedQueue<Integer> _eventType = new ConcurrentLinkedQueue<Integer>();
	private static ConcurrentLinkedQueue<String> _eventData = new ConcurrentLinkedQueue<String>();
	private static ConcurrentLinkedQueue<String> _eventAction = new ConcurrentLinkedQueue<String>();
	private static ConcurrentLinkedQueue<Object[]> _retain = new ConcurrentLinkedQueue<Object[]>();
	
	private static GLSurfaceView _mSurface;

    /**
     * Notifications handled before Init, held in parallel lists that Init empties in arrival
     * order.
     */
    private static ArrayList<String> _pendingData;
    private static ArrayList<String> _pendingActions;
    
	/**
	 * Requires _mSurface, so it must only be reached after Init has set it.
	 */
	private static void NotificationCallback(HaxeObject callback, final Object[] params){
		_mSurface.queueEvent(new Runnable() {
			@Override
			public void run() {
				_eventType.offer((Integer) params[0]);
				_eventData.offer((String) params[1]);
				_eventAction.offer((String) params[2]);
			}
		});
	}
			
	
	public static int GetEventType() {
		return (_eventType.peek() == null) ? -1: _eventType.poll();
	}
	
	public static String GetEventData() {
		return (_eventData.peek() == null) ? "": _eventData.poll();
	}
	
	public static String GetEventAction() {
		return (_eventAction.peek() == null) ? "": _eventAction.poll();
	}
	
	static AlarmManager am;
	
	static int rexRequestCode = 1618;
	static int notifIndex = 0;
	
	public static boolean isInitialized = false;
	
	/**
	 * _mSurface and _callback are set before HandleNotification so the launch intent is queued
	 * directly. That event comes ahead of any intents buffered earlier. Preferences load last, so
	 * scheduling and cancelling need Init first.
	 */
	public static void Init(HaxeObject callback){
		_mSurface = GameActivity.getInstance().mView;
		am = ( AlarmManager ) GameActivity.getInstance().getSystemService( Context.ALARM_SERVICE );
		isInitialized = true;
		_callback = callback;
		HandleNotification(GameActivity.getInstance().getIntent());

	    if(_pendingData != null){
	    	while(_pendingData.size() > 0){
	    		NotificationCallback(_callback, new Object[] { RexNotificationEvent.RECEIVE_NOTIFICATION, _pendingData.remove(0), _pendingActions.remove(0)});
	    	}
	    }
	    
	    _sp = PreferenceManager.getDefaultSharedPreferences(GameActivity.getInstance());
	    _spEditor = _sp.edit();
	    notifIndex = _sp.getInt("racoon.extensions.RexNotification.notifIndex", 0);
	}
	
	/**
	 * Copies each extra into a flat JSON object; for example, extras action="open" and
	 * notifIndex=2 give {"action":"open","notifIndex":2}. A null bundle gives "{}", and a
	 * JSONException is rethrown unchecked.
	 */
	static private String bundleToJson(Bundle data)
    {
        String result;
        if (data == null) result = "{}";
        else
        {
            try
            {
                Set<String> keys = data.keySet();
                JSONObject out = new JSONObject();
                for(String key : keys) out.put(key, data.get(key));
                result = out.toString();
            }
            catch (JSONException exception)
            {
                throw new RuntimeException(exception);
            }
        }

        return result;
    }
	
    /**
     * Each call yields exactly one event; a null intent gives empty data and an empty action.
     */
    public static void HandleNotification(Intent intent)
    {
        String data = "";
        String action = "";

        if (intent != null)
        {
        	if(intent.getData() != null)
        		data = intent.getData().toString();
        	else
        		data = "";

            action = bundleToJson(intent.getExtras());
        }

        // Before Init sets _callback, the values are buffered for Init to send later.
        if (_callback != null)
        {
            NotificationCallback(_callback, new Object[] { RexNotificationEvent.RECEIVE_NOTIFICATION, data, action });
        }
        else
        {
            if (_pendingData == null)
            {
                _pendingData = new ArrayList<String>();
                _pendingActions = new ArrayList<String>();
            }
            
            _pendingData.add(data);
            _pendingActions.add(action);
        }
    }

	static HaxeObject _callback;

	/**
	 * Each channel is subscribed in the background, and no result is reported to the game.
	 */
	public static void RegisterChannels(String[] channels){
		for(int i = 0; i < channels.length; i++){
			  ParsePush.subscribeInBackground(channels[i]);
		 }
	}
	
	public static void UnregisterChannels(String[] channels){
		for(int i = 0; i < channels.length; i++){			
			ParsePush.unsubscribeInBackground(channels[i]);
		}
	}
	
	public static void ScheduleLocalNotification(int month, int day, int year, 
			int hour, int minute, int second, 
			String contentTitle, String contentText, String action){
		// GregorianCalendar months are zero-based, so month 0 is January.
		Calendar calendar = new GregorianCalendar(year, month, day, hour, minute, second);
		Intent intent = new Intent(GameActivity.getInstance(), RexNotificationReceiver.class);
		intent.putExtra("contentTitle", contentTitle);
		intent.putExtra("contentText", contentText);
		intent.putExtra("action", action);
		intent.putExtra("notifIndex", notifIndex);
		// Giving each alarm its own request code keeps FLAG_UPDATE_CURRENT from replacing earlier
		// alarms. For example, index 2 uses request code 1618 + 2 = 1620.
		PendingIntent pintent = PendingIntent.getBroadcast( GameActivity.getInstance(), rexRequestCode + notifIndex , intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
		
	    // Storing notifIndex + 1 keeps the saved value equal to the number of request codes used
	    // since the last cancel.
	    _spEditor.putInt("racoon.extensions.RexNotification.notifIndex", notifIndex + 1);
	    _spEditor.commit();
	    notifIndex++;
	}
	
	private static SharedPreferences _sp;
	private static SharedPreferences.Editor _spEditor;

	/**
	 * Extras are ignored when PendingIntents are matched, so a plain intent to the receiver with
	 * the same request code identifies each scheduled alarm. The loop walks down from the stored
	 * count to index 0.
	 */
	public static void CancelAllLocalNotification(){
		
		int index = _sp.getInt("racoon.extensions.RexNotification.notifIndex", 0);
		while(index > 0){
		    index--;
			Intent intent = new Intent(GameActivity.getInstance(), RexNotificationReceiver.class);
			PendingIntent pintent = PendingIntent.getBroadcast( GameActivity.getInstance(), rexRequestCode + index , intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			if(pintent != null){
				am.cancel(pintent);
			}
		}
	    
	    // The stored counter is reset to 0 after every alarm has been cancelled.
	    _spEditor.putInt("racoon.extensions.RexNotification.notifIndex", 0);
	    _spEditor.commit();
	}

	private static void SaveInBackground(ParseObject installation){
		installation.saveInBackground();
	}
}
