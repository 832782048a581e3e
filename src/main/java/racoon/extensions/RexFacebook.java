/*
 * Connects a Haxe game running in an NME GameActivity to the Facebook Android SDK, covering
 * session lifecycle, login and logout, permission requests, Graph API reads and writes, and the
 * feed and app-request dialogs. No result is handed to the HaxeObject directly: FacebookCallback
 * pushes each outcome as a four-field event (type, code, value, data) onto the GL thread, and the
 * Haxe side drains it through the GetEvent methods. All state is static and shared, most of all
 * _session, the permission lists set by rexInitFacebook, and the pending-permission flag with its
 * retry. OnCreate must run before any call that queues an event or touches uiHelper, and
 * rexInitFacebook before login so the permission lists are filled. Read calls first reopen a
 * closed active session and rerun themselves from its status callback, while publish calls request
 * permissions and rerun once they are granted.
 */
package racoon.extensions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.haxe.nme.GameActivity;
import org.haxe.nme.HaxeObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RexFacebook {

    /**
     * Created in OnCreate and fed every lifecycle and activity-result call; each On* method
     * dereferences it, so OnCreate must come first.
     */
    private static UiLifecycleHelper uiHelper;
    /**
     * The session every Graph request is built with; set by restore in OnCreate, by rexLogIn and
     * by each opened state change.
     */
    private static Session _session;
    /**
     * Empty until rexInitFacebook replaces both lists; containsAll of an empty list is true, so no
     * permission request is started before init.
     */
    private static List<String> _readPermissions = new ArrayList<String>();
    private static List<String> _publishPermissions = new ArrayList<String>();
    /**
     * Bundle given to OnCreate, which onSessionStateChange saves each opened session into; it is
     * null on a fresh start.
     */
    private static Bundle _bundle;
    private static String _appId;
    private static HaxeObject _sessionCallback;
    private static GLSurfaceView _mSurface;
    /**
     * Set once a permission request starts and cleared only when a state change reports an opened
     * session; while it is set, both Request*Permissions methods return false at once.
     */
    private static boolean _permissionPending = false;
    /**
     * The call that started the latest permission request, and the permissions it waits for;
     * onSessionStateChange runs it again once an opened session holds them.
     */
    private static Runnable _permissionRetry;
    private static List<String> _permissionRetryNeeds;
    /**
     * Four parallel queues, one field per event each; the Haxe side must read all four GetEvent
     * values for every event, or later fields shift onto the wrong event.
     */
    private static ConcurrentLinkedQueue<Integer> _eventType = new ConcurrentLinkedQueue<Integer>();
    private static ConcurrentLinkedQueue<Integer> _eventCode = new ConcurrentLinkedQueue<Integer>();
    private static ConcurrentLinkedQueue<String> _eventValue = new ConcurrentLinkedQueue<String>();
    private static ConcurrentLinkedQueue<String> _eventData = new ConcurrentLinkedQueue<String>();
    private static ConcurrentLinkedQueue<Object[]> _retain = new ConcurrentLinkedQueue<Object[]>();
    
    /**
     * Deep copy made by serializing into a byte buffer and reading the bytes back; the object
     * graph must be Serializable, and null is returned when writing or reading fails.
     */
    public static Object clone(Object a){
    	ByteArrayOutputStream  b = new ByteArrayOutputStream (4096);
    	ObjectOutputStream o=null;
		try {
			o = new ObjectOutputStream(b);
			o.writeObject(a);
			ByteArrayInputStream is2 = new ByteArrayInputStream(b.toByteArray());
			ObjectInputStream oip = new ObjectInputStream(is2);
			return oip.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;    	
    }
    
    // Queues the event on the GL thread; the Haxe side polls it via the GetEvent* methods.
    private static void FacebookCallback(HaxeObject callback, Object[] params)
    {
    	// Copied into a final local so the anonymous Runnable can capture it.
    	final Object[] p = params;
    	
    	// Runs on the GL render thread, set up by OnCreate. The array must be Integer, Integer,
    	// String, String, as in {AUTH_COMPLETE, 0, "", token}, or the casts throw there.
    	_mSurface.queueEvent(
    	    new Runnable() {
    	        public void run() {
    	        	_eventType.offer((Integer) p[0]);
    	        	_eventCode.offer((Integer) p[1]);
    	        	_eventValue.offer((String) p[2]);
    	        	_eventData.offer((String) p[3]);
    	        }
    	    }
    	);
    }    
    
    public static int GetEventType()
    {
    	// Returns -1 once the queue is empty, so -1 marks no pending event.
    	return _eventType.peek()==null? -1:_eventType.poll();
    }
    public static int GetEventCode()
    {
    	return _eventCode.peek()==null? -1:_eventCode.poll();
    }    
    public static String GetEventValue()
    {
    	// Returns "" when no event waits, which looks the same as an event whose value is "".
    	return _eventValue.peek()==null? "":_eventValue.poll();
    }   
    public static String GetEventData()
    {
    	return _eventData.peek()==null? "":_eventData.poll();
    }   
    
    public static void OnCreate( Bundle bundle )
    {
    	// GL view later used by FacebookCallback to queue events.
    	_mSurface = GameActivity.getInstance().mView;
    	// The static status callback is already set when the class loads, so the helper and
    	// restore both report to onSessionStateChange.
    	uiHelper = new UiLifecycleHelper(GameActivity.getInstance(), callback);
        uiHelper.onCreate(bundle);
        _bundle = bundle;
        
        // A non-null bundle means a restart, so the session stored by OnSaveInstanceState is
        // restored; on a first launch _session stays as it was.
        if(bundle != null) {
        	_session = Session.restoreSession(GameActivity.getInstance(), null, callback, bundle);
        }
    }
    
    public static void OnResume()
    {
    	// Sessions that opened or closed while the activity was paused (for example while the
    	// login screen was shown) are handled here; sessions still opening are left to the status
    	// callback.
    	Session session = Session.getActiveSession();
        
    	if (session != null && (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null);
        }
    	
    	uiHelper.onResume();
    }
    
    public static void OnPause()
    {
    	uiHelper.onPause();
    }
    
    public static void OnDestroy()
    {
    	uiHelper.onDestroy();
    }
    
    public static void OnSaveInstanceState(Bundle bundle)
    {
    	uiHelper.onSaveInstanceState(bundle);
    	// Stored next to the helper state so OnCreate can restore it on restart.
    	Session.saveSession(_session, bundle);   
    }
    
    public static void ActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Forwards login and permission screen results so the session learns the outcome and fires
    	// the status callback.
    	uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Seeds the builder with the first element so no delimiter leads, e.g. ["a","b","c"] with ","
     * gives "a,b,c"; null or empty gives "".
     */
    public static String join(Collection<String> s, String delimiter) {
	    String output = "";
	    if (s != null && !s.isEmpty()) {
	        Iterator<String> iter = s.iterator();
	        StringBuilder builder = new StringBuilder(iter.next());
	        while( iter.hasNext() )
	        {
	            builder.append(delimiter).append(iter.next());
	        }
	        output = builder.toString();
	    }
	    return output;
	}
    
    /**
     * Returns true only when the permissions are already granted. When a request has to be
     * started, retry is kept and run again once it is granted, and this returns false, as it does
     * while another permission request is pending.
     */
    private static boolean RequestForPublishPermissions(Session session, Runnable retry) {
    	if(_permissionPending){
    		return false;
    	}
    	
    	// Example: granted [public_profile] but publish list [publish_actions] means containsAll
    	// is false, so a request starts and false is returned.
    	List<String> permissions = session.getPermissions();
    	if (!permissions.containsAll(_publishPermissions)) {
        	Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest(GameActivity.getInstance(), _publishPermissions);
        	session.requestNewPublishPermissions(permissionsRequest);
        	
        	// Set after the request so every later permission check waits until a session state
        	// change clears it.
        	_permissionPending = true;
        	_permissionRetry = retry;
        	// Stored so onSessionStateChange can check the granted set against exactly the list
        	// this request asked for.
        	_permissionRetryNeeds = _publishPermissions;
        	
    		return false;
        } else {
    		return true;
        }
    }
    
    /**
     * Read-permission counterpart of RequestForPublishPermissions with the same return rule; both
     * share the pending flag and the single retry slot, so a pending publish request also blocks
     * read requests and a new request replaces the older retry.
     */
    private static boolean RequestForReadPermissions(Session session, Runnable retry) {
    	if(_permissionPending){
    		return false;
    	}
    	
    	List<String> permissions = session.getPermissions();
    	if (!permissions.containsAll(_readPermissions)) {
        	Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest(GameActivity.getInstance(), _readPermissions);
        	session.requestNewReadPermissions(permissionsRequest);
        	
        	_permissionPending = true;
        	_permissionRetry = retry;
        	_permissionRetryNeeds = _readPermissions;
        	
    		return false;
        } else {
    		return true;
        }
    }
    
    /**
     * Guards AUTH_COMPLETE so it is raised at most once per login. rexLogOut resets it.
     */
    static boolean _authed = false;
    
    /**
     * Handles every status callback and each resume: an opened session becomes the active and
     * stored one, clears the pending flag, may raise AUTH_COMPLETE, is saved, and may run the
     * pending retry; a closed one has its token cleared.
     */
    private static void onSessionStateChange(Session session, SessionState state, Exception exception) {
    	if(session!=null && state!=null){
    		if (session.isOpened()) {
    			Session.setActiveSession(session);
    			_session = session;
    			// The token update after a granted or declined permission request is an opened
    			// state too, so it clears the flag here.
    			_permissionPending	= false;
    			
    			// Only these three states count as a login, and only while _authed is false; the
    			// event data carries the access token.
    			if( (state.equals(SessionState.CREATED_TOKEN_LOADED) || state.equals(SessionState.CREATED) || state.equals(SessionState.OPENED) ) && _authed == false){
    				FacebookCallback(_sessionCallback, new Object[]{ FBEvent.AUTH_COMPLETE, 0, "", session.getAccessToken() });
    				_authed = true;
    			}
    			
        		Session.saveSession(session, _bundle);
        		
        		// Read into a local and cleared before running, so a retry that starts a new
        		// permission request keeps its new retry. If the grant still misses a needed
        		// permission, the retry stays stored and is checked again on the next opened
        		// change.
        		Runnable retry = _permissionRetry;
        		if(retry != null && session.getPermissions().containsAll(_permissionRetryNeeds)) {
        			_permissionRetry = null;
        			retry.run();
        		}
            } else if (session.isClosed()) {
                // A closed session also has its cached token cleared, so the next login cannot
                // reuse it.
                session.closeAndClearTokenInformation();
            }
    	}
    }
    
    /**
     * Single status callback shared by the lifecycle helper, restore and login.
     */
    private static Session.StatusCallback	callback = new Session.StatusCallback() {
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    /**
     * Must run before rexLogIn; Arrays.asList gives fixed-size lists backed by the given arrays.
     */
    public static void rexInitFacebook( String appId,  String fileName,  String[] readPermissions,  String[] publishPermissions,  HaxeObject sessionCallback )
    {
    	_appId = appId;
    	_sessionCallback = sessionCallback;
    	
    	_readPermissions = Arrays.asList(readPermissions);
    	_publishPermissions = Arrays.asList(publishPermissions);
    }
    
    
    // Returns true if the active session had to be reopened; the given callback then retries the call.
    public static boolean rexReopenSessionForRead(Session.StatusCallback callback) {
    	// Reopens only when an active session exists but is not open; with no active session it
    	// returns false and the caller goes on with _session as it is.
    	if ((Session.getActiveSession() != null) && !Session.getActiveSession().isOpened()) {
            Session.OpenRequest request = new Session.OpenRequest(GameActivity.getInstance());
            request.setPermissions(_readPermissions);
            request.setCallback(callback);
            // Opens asynchronously with the read permissions; each caller's callback runs
            // onSessionStateChange and then reruns that caller.
            Session.getActiveSession().openForRead(request);
            return true;
        }
    	
    	return false;
    }
    
    
    public static void rexLogIn( final HaxeObject cb )
    {
    	// When Reachable is false, AUTH_FAILED is queued at once and no session is touched.
    	if(RexRacoonExtension.Reachable()){
	    	GameActivity.getInstance().runOnUiThread(new Runnable() {
		        @Override
		        public void run()
		        {
			    	_sessionCallback = cb;
			    	// Allows the login UI; the outcome arrives later through the status callback,
			    	// not from this return value.
			    	_session = Session.openActiveSession(GameActivity.getInstance(), true, _readPermissions, callback);
		        }
		    });
    	} else {
    		FacebookCallback(cb, new Object[]{ FBEvent.AUTH_FAILED, 0, "", "" });
    	}
    }
    
    public static void rexGetUserData( final HaxeObject cb )
    {
    	// Error gives FAILED; a JSON body gives COMPLETE with code 1 and the JSON as data; a
    	// response with no error and no JSON object queues nothing.
    	Request.Callback reqcb = new Request.Callback() {
    		public void onCompleted(Response resp) {
		        if(resp != null)
		        {
		            if(resp.getError() != null)
		            {
		                FacebookCallback(cb, new Object[]{ FBEvent.GET_USER_DATA_FAILED, 0, "", "" });
		            }
		            else if(resp.getGraphObject() != null && resp.getGraphObject().getInnerJSONObject() != null)
		            {
		            	FacebookCallback(cb, new Object[]{ FBEvent.GET_USER_DATA_COMPLETE, 1, "", resp.getGraphObject().getInnerJSONObject().toString() });
		            }
		        }
		        else
		        {
		        	FacebookCallback(cb, new Object[]{ FBEvent.GET_USER_DATA_FAILED, 0, "", "" });
		        }
		    }
        };
        
    	// Graph path for the logged-in user, sent with no extra parameters.
    	String path = "me";
        Bundle extras = new Bundle();
        Request req = new Request(_session, path, extras, HttpMethod.GET, reqcb);
        req.setVersion("v2.0");
        ExecuteRequest(req);
        
    }
    
    
    
    public static void rexGetAppScores(final HaxeObject cb)
    {
    	// Built from the app id stored by rexInitFacebook, e.g. "123" gives "123/scores"; unlike
    	// most reads, no session reopen is tried first.
    	String path = _appId + "/scores";
        
    	Request request = new Request(_session, path, new Bundle(), HttpMethod.GET, new Request.Callback() {
    		public void onCompleted(Response resp) {
    	        if(resp != null && resp.getGraphObject() != null && resp.getGraphObject().getInnerJSONObject() != null) {
    	        	FacebookCallback(cb, new Object[]{ FBEvent.GET_SCORES_COMPLETE, 1, "", resp.getGraphObject().getInnerJSONObject().toString() });
    	        } else {
    	        	FacebookCallback(cb, new Object[]{ FBEvent.GET_SCORES_FAILED, 0, "", "" });
    	        }
    		}
        });
    	
    	ExecuteRequest(request);
    }
    
    
    public static void rexGetAppUsers( final HaxeObject cb )
    {
    	// When a reopen starts, this call returns and runs again from the status callback.
    	if (rexReopenSessionForRead(new Session.StatusCallback() {
    		public void call(Session session, SessionState state, Exception exception) {
    			onSessionStateChange(session, state, exception);
    			rexGetAppUsers(cb);
		    }
        }))
    	{
    		return;
    	}
    	
    	
    	String path = "me/friends";
    	Bundle bundle = new Bundle();
    	
    	Request req = new Request(_session, path, bundle, HttpMethod.GET, new Request.Callback() {
    		public void onCompleted(Response resp) {
    	        if(resp != null)
    	        {
    	            if(resp.getError() != null)
    	            {
    	                FacebookCallback(cb, new Object[]{ FBEvent.GET_APP_USERS_FAILED, 0, "", "" });
    	            }
    	            else
    	            {
    	            	// With no error the graph object is used without a null check; a missing
    	            	// "data" array throws JSONException, which queues FAILED.
    	            	JSONObject jsonObject =  resp.getGraphObject().getInnerJSONObject();
    		            
    	            	try {
    	            		JSONArray array = jsonObject.getJSONArray("data");
    	            		
    	            		// Renames each friend's "id" to "uid" in place, e.g.
    	            		// {"id":"42","name":"A"} becomes {"name":"A","uid":"42"}, so the whole
    	            		// object is sent modified.
    	            		for(int i=0; i<array.length(); i++)
    	            		{
    	            			JSONObject json = array.getJSONObject(i);
    	        				String id = json.getString("id");
    	        				json.remove("id");
    	        				json.put("uid", id);
    	            		}
    	            		
				            FacebookCallback(cb, new Object[]{ FBEvent.GET_APP_USERS_COMPLETE, 1, "", jsonObject.toString() });
				            
    	            	} catch (JSONException e) {
    	            		FacebookCallback(cb, new Object[]{ FBEvent.GET_APP_USERS_FAILED, 0, "", "" });
    	            	}
	    	            
    	            }
    	        }
    	        else
    	        {
    	        	FacebookCallback(cb, new Object[]{ FBEvent.GET_APP_USERS_FAILED, 0, "", "" });
    	        }
    		}
        });
    	
    	req.setVersion("v2.0");
        ExecuteRequest(req);
    }
    
    
    
    
    public static void rexGetInvitableFriends(final HaxeObject cb)
    {
    	if (rexReopenSessionForRead(new Session.StatusCallback() {
    		public void call(Session session, SessionState state, Exception exception) {
    			onSessionStateChange(session, state, exception);
    			rexGetInvitableFriends(cb);
		    }
        }))
    	{
    		return;
    	}
    	
    	
    	
    	// While a permission request is pending, nothing is sent and no event is queued; a request
    	// started here runs this call again once it is granted.
    	if(RequestForReadPermissions(_session, new Runnable() {
    		public void run() {
    			rexGetInvitableFriends(cb);
    		}
    	})){
    		
    		Bundle params = new Bundle();
    		// Every outcome uses the same event type: failures carry code 0 and "{}", success code
    		// 1 and the list JSON, so the Haxe side tells them apart by code.
    		Request req = new Request(_session, "v2.0/me/invitable_friends", params, HttpMethod.GET, new Request.Callback() {
	    		public void onCompleted(Response resp) {
	    			if(resp != null) {
	    	            if(resp.getError() != null) {
	    	                FacebookCallback(cb, new Object[]{ FBEvent.GET_INVITABLE_FRIENDS, 0, "", "{}" });
	    	            } else {
	    	            	JSONObject friendlist = resp.getGraphObject().getInnerJSONObject();
	    	            	if(friendlist == null) {
	    	            		FacebookCallback(cb, new Object[]{ FBEvent.GET_INVITABLE_FRIENDS, 0, "", "{}" });
	    	            	} else {
	    	            		FacebookCallback(cb, new Object[]{ FBEvent.GET_INVITABLE_FRIENDS, 1, "", friendlist.toString() });
	    	            	}
	    	            }
	    	        }
	    	        else
	    	        {
	    	        	FacebookCallback(cb, new Object[]{ FBEvent.GET_INVITABLE_FRIENDS, 0, "", "{}" });
	    	        }
	    		}
    		});
    		
    		ExecuteRequest(req);
	    }
    }
    
    
    
    
    
    public static void rexGetFriendList( final String uid, final HaxeObject cb)
    {
    	if (rexReopenSessionForRead(new Session.StatusCallback() {
    		public void call(Session session, SessionState state, Exception exception) {
    			onSessionStateChange(session, state, exception);
    			rexGetFriendList(uid, cb);
		    }
        })){
    		return;
    	}
    	
    	
    	
    	// FQL query on the given uid's path listing the friends' uid and name, sorted by name.
    	String path = uid + "/fql";
    	Bundle bundle = new Bundle();
    	bundle.putString("q", "SELECT uid, name FROM user WHERE uid in (SELECT uid2 FROM friend WHERE uid1 = me()) ORDER BY name ASC");
    	
    	Request req = new Request(_session, path, bundle, HttpMethod.GET, new Request.Callback() {
    		public void onCompleted(Response resp) {
    	        if(resp != null)
    	        {
    	            if(resp.getError() != null)
    	            {
    	                FacebookCallback(cb, new Object[]{ FBEvent.GET_FRIEND_LIST_FAILED, 0, "", "" });
    	            }
    	            else
    	            {
    	            	JSONObject obj = resp.getGraphObject().getInnerJSONObject();
    		            
    	            	try {
	    		            JSONArray list = obj.getJSONArray("data");
	    		            
	    		            int count = list.length();
	    		            for(int i = 0; i<count; i++) {
	    		            	JSONObject item = list.getJSONObject(i);
	    		            	// Replaces each numeric uid with its string form, e.g.
	    		            	// 1234567890123 becomes "1234567890123", so the Haxe side receives
	    		            	// a JSON string.
	    		            	long friendUid = item.getLong("uid");
	    		            	item.remove("uid");
	    		            	item.put("uid", String.valueOf(friendUid) );
	    		            }
				            
							FacebookCallback(cb, new Object[]{ FBEvent.GET_FRIEND_LIST_COMPLETE, 1, "", obj.toString() });
				            
    	            	} catch (JSONException e) {
    	            		FacebookCallback(cb, new Object[]{ FBEvent.GET_FRIEND_LIST_FAILED, 0, "", "" });
    	            	}
	    	            
    	            }
    	        }
    	        else
    	        {
    	        	FacebookCallback(cb, new Object[]{ FBEvent.GET_FRIEND_LIST_FAILED, 0, "", "" });
    	        }
    		}
        });
    	
        ExecuteRequest(req);
    }
    
    
    
    
    
    public static void rexGetAppRequests(final HaxeObject cb)
    {
    	if (rexReopenSessionForRead(new Session.StatusCallback() {
    		public void call(Session session, SessionState state, Exception exception) {
    			onSessionStateChange(session, state, exception);
    			rexGetAppRequests(cb);
		    }
        })) {
    		return;
    	}
    	
    	// Each queued event returns, so the last line covers only a null response or a no-error
    	// response without JSON.
    	Request.Callback reqcb = new Request.Callback() {
    		public void onCompleted(Response resp) {
    	        if(resp != null) {
    	            if(resp.getError() != null) {
    	                FacebookCallback(cb, new Object[]{ FBEvent.GET_APP_REQUESTS_FAILED, 0, "", "" });
    	                return;
    	            } else {
    	            	if(resp.getGraphObject() != null && resp.getGraphObject().getInnerJSONObject() != null){
				            FacebookCallback(cb, new Object[]{ FBEvent.GET_APP_REQUESTS_COMPLETE, 1, "", resp.getGraphObject().getInnerJSONObject().toString() });
				            return;
    	            	}
    	            }
    	        }
		        
		        FacebookCallback(cb, new Object[]{ FBEvent.GET_APP_REQUESTS_FAILED, 0, "", "" });
		    }
        };
        
        Request req = new Request(_session, "me/apprequests", new Bundle(), HttpMethod.GET, reqcb);
        req.setVersion("v2.0");
        ExecuteRequest(req);
    }
    
    
    
    public static void rexGetPicture( final String uid, final int w, final int h,  final HaxeObject cb)
    {
    	// w of -1 asks for type=normal and ignores h; otherwise e.g. w=50, h=60 gives
    	// ".../picture?width=50&height=60". No session token is attached.
    	final String url = "https://graph.facebook.com/" + uid + "/picture?" + ((w==-1)?"type=normal":("width="+ w + "&height=" + h));
    	
    	// The AsyncTask is created and run on the UI thread, which AsyncTask needs for
    	// onPostExecute to run there.
    	GameActivity.getInstance().runOnUiThread(new Runnable() {
	        @Override
	        public void run()
	        {
	    		new AsyncTask<Void, Void, Bitmap>() {
	    			@Override
	    			protected Bitmap doInBackground(Void... voids) {
	    				Bitmap bm = null;

	    				// Any failure is logged and leaves bm null, which onPostExecute reports as
	    				// GET_PICTURE_FAILED.
	    				try {
	    					URL aURL = new URL(url);
	    					URLConnection conn = aURL.openConnection();
	    					conn.connect();
	    					InputStream is = conn.getInputStream();
	    					BufferedInputStream bis = new BufferedInputStream(is);
	    					bm = BitmapFactory.decodeStream(bis);
	    					bis.close();
	    					is.close();
	    				} catch (IOException e) {
	    					e.printStackTrace();
	
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	
	    				if (bm != null) {
	    					return bm;
	    				}
	
	    				return bm;
	    			}
	
	    			@Override
	    			protected void onPostExecute(Bitmap result) {
	    				if(result == null)
	    					FacebookCallback(cb, new Object[]{ FBEvent.GET_PICTURE_FAILED, 0, "", "" });
	    				else
	    				{
	    					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    					// Re-encoded as PNG (the quality argument has no effect on PNG), then
	    					// Base64 without padding or line breaks, giving one unpadded line.
	    					// Success uses code 0, so the type alone marks it.
	    					result.compress(Bitmap.CompressFormat.PNG, 100, baos);  
	    					byte[] b = baos.toByteArray();
	    					
	    					String s = Base64.encodeToString(b, Base64.NO_PADDING | Base64.NO_WRAP);
	    					
	    					FacebookCallback(cb, new Object[]{ FBEvent.GET_PICTURE_COMPLETE, 0, "", s });
	    				}
	    			}
	    		}.execute();
	        }
	    });
    }
    
    
    
    
    
    public static void rexPublishScore( final int score,  final HaxeObject cb)
    {
    	// Runs on the UI thread; this Runnable is the retry, so the whole block runs again once
    	// publish permissions are granted.
    	GameActivity.getInstance().runOnUiThread(new Runnable() {
	        @Override
	        public void run()
	        {
	        	// Unlike the read calls, the session is not reopened first. While a permission
	        	// request is pending, nothing is posted and no event is queued; a request started
	        	// here runs this again once it is granted.
	        	if(RequestForPublishPermissions(_session, this)) {
		        	Bundle params = new Bundle();
		        	params.putInt("score", score);
				    
		        	// POST to me/scores with the score as an int parameter.
		        	Request request = new Request(_session, "me/scores", params, HttpMethod.POST );
		        	
		        	request.setCallback( new Request.Callback() {
	        		    public void onCompleted(Response response) {
	        		        if(response != null && response.getGraphObject() != null) {
					            FacebookCallback(cb, new Object[]{ FBEvent.PUBLISH_SCORE_COMPLETE, 1, "", response.getGraphObject().getInnerJSONObject().toString() });
	        		        } else {
	        		        	FacebookCallback(cb, new Object[]{ FBEvent.PUBLISH_SCORE_FAILED, 0, "", "" });
	        		        }
	        		    }
		        	});
				    
		        	ExecuteRequest(request);
		        }
	        }
    	});
    	
    }
    
    
    
    
    
    
    
    /**
     * params and values are parallel arrays; values needs at least as many entries as params.
     */
    public static void rexPublishFeed( final String requestUrl,  final String[] params,  final String[] values,  final String httpMethod,  final boolean showDialog, final HaxeObject cb)
    {
    	if(!RexRacoonExtension.Reachable()){
    		FacebookCallback(cb, new Object[]{ FBEvent.PUBLISH_FEED_FAILED, 0, "", "" });
    		return;
    	}
    	
    	// Unlike rexPublishScore, a closed active session is reopened first and this call reruns
    	// afterwards.
    	if (rexReopenSessionForRead(new Session.StatusCallback() {
    		public void call(Session session, SessionState state, Exception exception) {
    			onSessionStateChange(session, state, exception);
    			rexPublishFeed(requestUrl, params, values, httpMethod, showDialog, cb);
		    }
        })) {
    		return;
    	}
    	
    	GameActivity.getInstance().runOnUiThread(new Runnable() {
	        @Override
	        public void run()
	        {
	        	if(RequestForPublishPermissions(_session, this)) {
		        	Bundle parameters = new Bundle();
		        	
		    		boolean toValueAvailable = false;
		    		// Copies each pair into the bundle, e.g. params ["to","name"], values
		    		// ["99","Hi"] give to=99, name=Hi and select the dialog path.
		    		for(int n = 0; n < params.length; n++) {
		    			parameters.putString(params[n], values[n]);
		    			
		    			if(params[n].equals("to")) {
		    				toValueAvailable = true;
		    			}
		    		}
		    		
		    		// A recipient or an explicit request needs the feed dialog; otherwise post directly.
		    		if(toValueAvailable || showDialog) {
			        	// The dialog is built on the active session, not on _session.
			        	WebDialog.Builder builder = new WebDialog.Builder(GameActivity.getInstance(), Session.getActiveSession(), "feed", parameters);
			        	builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								if (error != null) {
									FacebookCallback(cb, new Object[]{FBEvent.PUBLISH_FEED_FAILED,	0, "", ""});
	
								} else if (values != null) {
									// Only a returned post_id counts as success; a result without
									// it is reported as failed.
									String postId = values.getString("post_id");
									if (postId != null) {
										FacebookCallback(cb, new Object[]{FBEvent.PUBLISH_FEED_COMPLETE,1, "","" });
									} else {
										FacebookCallback(cb, new Object[]{FBEvent.PUBLISH_FEED_FAILED,0, "", ""});
									}
	
								} else {
									FacebookCallback(cb, new Object[]{FBEvent.PUBLISH_FEED_FAILED,0, "", ""});
								}
							}
			        	});
			        	
			        	builder.build().show();
		    		}
		    		else
		    		{
		            	// Exact, case-sensitive match: "GET" and "POST" map directly, and any
		            	// other text, such as "post", becomes DELETE.
		            	HttpMethod method;
		            	if(httpMethod.equals("GET")) {
		            		method = HttpMethod.GET;
		            	} else if(httpMethod.equals("POST")) {
		            		method = HttpMethod.POST;
		            	} else {
		            		method = HttpMethod.DELETE;
		            	}
		            	
		            	Request request = new Request(_session, requestUrl, parameters, method );
		            	
		            	request.setCallback( new Request.Callback() {
	        				public void onCompleted(Response response) {
	        				    if(response != null) {
	        				        if(response.getGraphObject() != null) {
	        				            FacebookCallback(cb, new Object[]{ FBEvent.PUBLISH_FEED_COMPLETE, 1, "", response.getGraphObject().getInnerJSONObject().toString() });
	        				        } else {
	        				        	FacebookCallback(cb, new Object[]{ FBEvent.PUBLISH_FEED_FAILED, 0, "", "" });
	        				        }
	        				    } else {
	        				    	FacebookCallback(cb, new Object[]{ FBEvent.PUBLISH_FEED_FAILED, 0, "", "" });
	        				    }
	        				}
	            		});
	    					
	            		ExecuteRequest(request);
		    		}
	        	}
	        }
	    });
    }
    
    
    
    
    
    
    /**
     * Needs no publish permission check: only reachability and a session reopen come before the
     * dialog.
     */
    public static void rexSendRequest( final String ids,  final String message,  final String data,  final HaxeObject cb)
    {
    	if(!RexRacoonExtension.Reachable()){
    		FacebookCallback(cb, new Object[]{ FBEvent.SEND_REQUEST_FAILED, 0, "", "" });
    		return;
    	}
    	
    	
    	if (rexReopenSessionForRead(new Session.StatusCallback() {
    		public void call(Session session, SessionState state, Exception exception) {
    			onSessionStateChange(session, state, exception);
    			rexSendRequest(ids, message, data, cb);
		    }
        }))
    	{
    		return;
    	}
    	
    	
    	GameActivity.getInstance().runOnUiThread(new Runnable() {
	        @Override
	        public void run()
	        {
	        	Bundle params = new Bundle();
	            
			    // ids go as the "to" recipients, and frictionless is set to "1" for the
			    // apprequests dialog.
			    params.putString("to", ids);
			    params.putString("message", message);
			    params.putString("data", data);
			    params.putString("frictionless", "1");
			    
			    
	        	WebDialog.Builder builder = new WebDialog.Builder(GameActivity.getInstance(), Session.getActiveSession(), "apprequests", params);
	        	builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
			        public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							FacebookCallback(cb, new Object[]{ FBEvent.SEND_REQUEST_FAILED, 0, "", "" });
						}
			            else if (values != null)
			            {
			                // A non-null "request" value in the result marks the request as sent.
			                String requestId = values.getString("request");
			                if(requestId != null) {
			                	FacebookCallback(cb, new Object[]{ FBEvent.SEND_REQUEST_COMPLETE, 1, "", "" });
			                } else {
			                	FacebookCallback(cb, new Object[]{ FBEvent.SEND_REQUEST_FAILED, 0, "", "" });
			                }
			            } else {
			                FacebookCallback(cb, new Object[]{ FBEvent.SEND_REQUEST_FAILED, 0, "", "" });
			            }
					}
	        	});
	        	
	        	builder.build().show();
	        }
	    });
    	
    }
    
    
    
    
    
    /**
     * The request id is the Graph path itself and is deleted with HTTP DELETE; success is reported
     * with code 0.
     */
    public static void rexDeleteRequest( final String request_id,  final HaxeObject cb)
    {
    	
	    if (rexReopenSessionForRead(new Session.StatusCallback() {
    		public void call(Session session, SessionState state, Exception exception) {
    			onSessionStateChange(session, state, exception);
    			rexDeleteRequest(request_id, cb);
		    }
        })) {
    		return;
    	}
    	
	    
    	Request.Callback reqcb = new Request.Callback() {
    		public void onCompleted(Response resp) {
    	        if(resp != null) {
    	            if(resp.getError() != null) {
    	                FacebookCallback(cb, new Object[]{ FBEvent.DELETE_REQUEST_FAILED, 0, "", "" });
    	            } else {
				        FacebookCallback(cb, new Object[]{ FBEvent.DELETE_REQUEST_COMPLETE, 0, "", "" });
    	            }
    	        } else {
    	        	FacebookCallback(cb, new Object[]{ FBEvent.DELETE_REQUEST_FAILED, 0, "", "" });
    	        }
    		}
        };
        
    	Request req = new Request(_session, request_id, new Bundle(), HttpMethod.DELETE, reqcb);
        req.setVersion("v2.0");
        ExecuteRequest(req);
        
        
    }
    
    /**
     * Every request passes through here: the version is forced to v2.0, replacing any earlier
     * setting, the UI thread creates an AsyncTask, and executeAndWait runs on a background thread
     * and calls the request's own callback. A thrown exception is only logged, so that callback
     * queues no event.
     */
    private static void ExecuteRequest(final Request request)
    {
    	request.setVersion("v2.0");
    	
    	GameActivity.getInstance().runOnUiThread(new Runnable() {
	        @Override
	        public void run()
	        {
		    	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
		    		
		    		@Override
		    		protected Void doInBackground(Void... params) {
		    			try {
		    				request.executeAndWait();
		    			} catch (Exception ex) {
		    				ex.printStackTrace();
		    			}
		
		    			return null;
		    		}
		
		    		@Override
		    		protected void onPostExecute(Void result) {
		    			
		    		}
		    	};
		    	// From Honeycomb on, plain execute runs tasks one after another; the thread pool
		    	// lets several Graph requests run at once.
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		    	} else {
		    		task.execute(new Void[0]);
		    	}
	        }
        });
    }
    
    
    
    public static void rexLogOut()
    {
    	// Only the stored session is closed and its token cleared. The next login raises
    	// AUTH_COMPLETE again.
    	_authed = false;
    	// Null when no login or restore has happened, in which case only the flag is reset.
    	if(_session!=null) {
    		_session.closeAndClearTokenInformation();
    	}
    }
    
    
    
    public static double rexGetAccessTokenExpirationDate()
    {
    	return 0;
    }
}
