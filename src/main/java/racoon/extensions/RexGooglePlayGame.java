/*
 * Connects a Haxe/NME game to Google Play Games sign-in, leaderboards and achievements through a
 * GameHelper that is built on the UI thread. Init must run first: it captures the game's GL
 * surface and activity, creates the helper and starts its connection. Each public action is posted
 * to the UI thread and uses the helper's games client. Sign-in results come back as events, queued
 * on the GL thread and read by the game one pair at a time through GetEventType and GetEventData.
 * The host activity must forward OnStart, OnStop and ActivityResult.
 */
package racoon.extensions;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.example.games.basegameutils.GameHelper;
import com.lansaria.Seejees.MainActivity;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.haxe.nme.GameActivity;
import org.haxe.nme.HaxeObject;

public class RexGooglePlayGame {
	/**
	 * The two queues are parallel: the n-th type belongs with the n-th data string, because both
	 * are offered inside the same GL-thread runnable.
	 */
	private static ConcurrentLinkedQueue<Integer> _eventType = new ConcurrentLinkedQueue<Integer>();
	private static ConcurrentLinkedQueue<String> _eventData = new ConcurrentLinkedQueue<String>();
	private static ConcurrentLinkedQueue<Object[]> _retain = new ConcurrentLinkedQueue<Object[]>();
	
    private static HaxeObject _callback;
    private static GLSurfaceView _mSurface;

	/**
	 * Defers the offer to the GL thread, so events become visible in the order that thread runs
	 * them. params[0] must be an Integer and params[1] a String, or the casts throw. Needs Init to
	 * have set _mSurface.
	 */
	private static void GooglePlayGameCallback(final Object[] params){
		_mSurface.queueEvent(new Runnable() {
			@Override
			public void run() {
				_eventType.offer((Integer) params[0]);
				_eventData.offer((String) params[1]);
			}
		});
	}
	
	/**
	 * Returns -1 when nothing is queued, otherwise removes the oldest type; call GetEventData
	 * right after so the pair stays aligned.
	 */
	public static int GetEventType() {
		return (_eventType.peek() == null) ? -1: _eventType.poll();
	}

	/**
	 * Sign-in events carry empty data, so an empty result here does not show an empty queue;
	 * GetEventType's -1 is the reliable signal for that.
	 */
	public static String GetEventData() {
		return (_eventData.peek() == null) ? "": _eventData.poll();
	}
	
	private static MainActivity activity;
    private static GameHelper mHelper;

    private final static int RC_RESOLVE = 5000;
    private final static int RC_UNUSED = 5001;

    /**
     * The surface, callback and activity are set at once, but mHelper is only created when the
     * posted runnable runs, so calls made before then find mHelper null.
     */
    public static void Init(final HaxeObject callback) {
    	_mSurface = GameActivity.getInstance().mView;
    	_callback = callback;
        activity = (MainActivity) GameActivity.getInstance();
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHelper = new GameHelper(activity);
                mHelper.setup(new GameHelper.GameHelperListener() {
                    @Override
                    public void onSignInSucceeded() {
                    	// Both sign-in outcomes are reported as events with empty data.
                    	GooglePlayGameCallback(new Object[]{RexGooglePlayGameEvent.SIGNIN_SUCCEEDED, ""});
                    }

                    @Override
                    public void onSignInFailed() {
                    	GooglePlayGameCallback(new Object[]{RexGooglePlayGameEvent.SIGNIN_FAILED, ""});
                    }
                }, 3, null);

				// Starts the helper's connection immediately, since the activity may already be
				// started by the time Init runs.
				OnStart();
            }
        });
    }

    public static boolean IsConnected(){
    	// Returns false until the runnable posted by Init has created the helper.
    	return mHelper == null ? false:mHelper.getGamesClient().isConnected();
    }

    /**
     * The result of this sign-in arrives later through the listener set in Init, as a
     * SIGNIN_SUCCEEDED or SIGNIN_FAILED event; exceptions are only printed.
     */
    public static void SignIn(){
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
				try{
					mHelper.beginUserInitiatedSignIn();
				}
				catch(Exception e){
					e.printStackTrace();
				}
            }
        });
    }

  public static void SignOut(){
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
				try{
					mHelper.signOut();
				}
				catch(SecurityException e){
					e.printStackTrace();
				}
            }
        });
    }

    /**
     * Nothing is reported back to the game; any failure, such as a client that is not connected,
     * is only printed.
     */
    public static void SubmitScore(final String leaderboardId, final int score) {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
				try{
					mHelper.getGamesClient().submitScore(leaderboardId, score);
				}
				catch(SecurityException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
            }
        });
    }

    public static void ResetScore(final String leaderboardId) {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resets only while connected, because the account name needed to fetch an OAuth
                // token comes from the connected games client.
                if (IsConnected()) {
                    // GoogleAuthUtil.getToken blocks and must not run on the UI thread, so the
                    // token fetch and the HTTP call happen in ResetterTask.
                    String accountName = mHelper.getGamesClient().getCurrentAccountName();
                    // Reset the leaderboard in background.
                    new ResetterTask(GameActivity.getInstance(), 
                    			accountName, 
                    			"oauth2:https://www.googleapis.com/auth/games",
                    			leaderboardId ).execute(); 
                }
            }
        });
    }

    public static void UnlockAchievement(final String id) {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
				try{
					mHelper.getGamesClient().unlockAchievement(id);
				}				
				catch(SecurityException e){
					e.printStackTrace();
				}
				catch(Exception e){
					e.printStackTrace();
				}
            }
        });
    }

	public static void ShowLeaderboard(final String leaderboardId){
		GameActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					// On any failure it reconnects, then posts SignOut and SignIn; those run as
					// separate UI-thread runnables after this one returns, in that order.
					Intent intent = mHelper.getGamesClient().getLeaderboardIntent(leaderboardId);
					activity.startActivityForResult(intent, RC_UNUSED);
				}
				catch(Exception e){
					e.printStackTrace();
					mHelper.reconnectClients(3);
					SignOut();
					SignIn();
				}
			}
		});
	}

	public static void ShowAchievement(){
		GameActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					Intent intent = mHelper.getGamesClient().getAchievementsIntent();
					activity.startActivityForResult(intent, RC_UNUSED);
				}
				catch(Exception e){
					e.printStackTrace();
					mHelper.reconnectClients(3);
					SignOut();
					SignIn();
				}
			}
		});
	}

    /**
     * Background task that trades the account and scope for an OAuth token, then sends a POST to
     * the Games management reset endpoint for one leaderboard. Any failure is only logged.
     */
    private static class ResetterTask extends AsyncTask<Void, Void, Void> {
        public Context mContext;
        public String mAccountName;
        public String mScope;
        public String mLeaderboardId;

        public ResetterTask(Context context, String accountName, String scope, String leaderboardId) {
            mContext = context;
            mAccountName = accountName;
            mScope = scope;
            mLeaderboardId = leaderboardId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Get the auth token and use it to call the REST API.
                String token = GoogleAuthUtil.getToken( mContext, // Context context
                										mAccountName, // String accountName
                                 						mScope ); // String scope

                HttpClient client = new DefaultHttpClient();
                // Reset leaderboard scores for current player
                String baseAddress = "https://www.googleapis.com/games/v1management/leaderboards/";
                String leaderboardId = mLeaderboardId;
                // The token is passed as the access_token query parameter of the reset URL.
                String requestForReset = baseAddress + leaderboardId + "/scores/reset?access_token=" + token;
                HttpPost lbRequest = new HttpPost( requestForReset );
                client.execute( lbRequest );
                // The response is never inspected, so the log line below means the request was
                // sent, not that the reset succeeded.
                client.getConnectionManager().shutdown();

                Log.w("view", "Reset achievements done.");
            } catch (Exception ex) {
                Log.e("view", "Failed to reset: " + ex.getMessage(), ex);
            }
            return null;
        }
    }

    /**
     * The guard covers calls made before Init's runnable has created the helper.
     */
    public static void OnStart() {
		if (activity != null && mHelper != null)
		    mHelper.onStart(activity);
    }

    public static void OnStop() {
		if (activity != null && mHelper != null)
			      mHelper.onStop();
    }

    /**
     * Passes every activity result to the helper, whatever its request code.
     */
    public static void ActivityResult(int request, int response, Intent data) {
		if (mHelper != null)
			mHelper.onActivityResult(request, response, data);
    }
}
