/*
 * Fetches URLs in the background and hands each result to the GL thread as three parallel queues:
 * event code, caller id, and body or error message. LoadGET and LoadPOST both call Load, which
 * starts an AsyncTask from the UI thread. The task reads the whole response and returns a reply
 * array, which onPostExecute passes to ConnectionCallback. The game drains one event by calling
 * GetEventType, GetEventId and GetEventData in turn, which keeps the three queues aligned.
 */
package racoon.extensions;

import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.haxe.nme.GameActivity;

public class RexConnection
{
	private static GLSurfaceView _mSurface;
	private static ConcurrentLinkedQueue <Integer> _eventType = new ConcurrentLinkedQueue<Integer>();
	private static ConcurrentLinkedQueue <String> _eventId = new ConcurrentLinkedQueue<String>();
	private static ConcurrentLinkedQueue <String> _eventData = new ConcurrentLinkedQueue<String>();
	
	/**
	 * Nothing in this class reads or writes this queue.
	 */
	private static ConcurrentLinkedQueue <Object[]> _retain = new ConcurrentLinkedQueue<Object[]>();
	
	private static void ConnectionCallback (final Object[] params)
	{
		// Results with null data queue nothing; a failure whose exception message is null
		// passes an empty string instead.
		if (params[2]!=null)
		{
			_mSurface.queueEvent (new Runnable () {
				public void run ()
				{
					try
					{
						_eventType.offer ((Integer)params [0]);
						_eventId.offer ((String)params [1]);
						_eventData.offer ((String)params [2]);
						
					}
					catch (Exception e)
					{
						e.printStackTrace ();
					}
				}
			});
		}
	}
	
	/**
	 * Returns -1 when empty. This is the only reliable end-of-queue signal, because the id and
	 * data getters also return an empty string for a real event.
	 */
	public static int GetEventType ()
	{
		return _eventType.peek () == null ? -1 : _eventType.poll ();
	}
	
	public static String GetEventId ()
	{
		return _eventId.peek () == null ? "" : _eventId.poll ();
	}
	
	public static String GetEventData ()
	{
		return _eventData.peek () == null ? "" : _eventData.poll ();
	}
	
	public static void Init ()
	{
		// Must run before any LoadGET result is delivered.
		_mSurface = GameActivity.getInstance().mView;
	}
	
	public static void LoadGET (final String id, final String url)
	{
		Load (id, url, null);
	}
	
	// postData null loads by GET, else it is sent as the body of a POST.
	private static void Load (final String id, final String url, final String postData)
	{
		GameActivity.getInstance().runOnUiThread (new Runnable() {
			public void run()
			{
				// doInBackground runs on a worker thread and onPostExecute on the UI thread. The
				// task is built inside runOnUiThread so that it is created and executed there.
				AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]> () {
					
					@Override
					protected Object[] doInBackground (Void... v)
					{
						Object[] reply = null;
						try
						{
							// null trust managers: the platform's default certificate validation is used
							SSLContext sc = SSLContext.getInstance ("SSL");
							sc.init (null, null, new java.security.SecureRandom ());
							
							SSLSocketFactory newFactory = sc.getSocketFactory ();
							
							URL obj = new URL (url);
							
							URLConnection con = obj.openConnection ();
							
							// Only HTTPS connections get the new socket factory; plain HTTP URLs
							// skip it.
							if (con instanceof HttpsURLConnection)
							{
								((HttpsURLConnection)con).setSSLSocketFactory (newFactory);
							}
							
							// Output must be enabled before getOutputStream is called. The body is
							// encoded as UTF-8.
							if (postData != null)
							{
								con.setDoOutput (true);
								OutputStream out = con.getOutputStream ();
								out.write (postData.getBytes ("UTF-8"));
								out.close ();
							}
							
							BufferedReader reader = new BufferedReader (new InputStreamReader (con.getInputStream (), "UTF-8"));
							String line;
							StringBuilder builder = new StringBuilder ();
							
							try
							{
								// readLine drops line terminators, so a response of "a\nb" is
								// returned as "ab".
								while ((line = reader.readLine ()) != null)
								{
									builder.append (line);
								}
							}
							finally
							{
								// The reader is closed even when a read throws. That exception
								// then reaches the catches below and becomes LOAD_FAILED.
								reader.close ();
							}
							reply = new Object[] {
								ConnectionEvent.LOAD_COMPLETE,
									id,
									builder.toString ()
							};
						}
						catch (IOException e)
						{
							e.printStackTrace ();
							// Every failure, including a malformed URL or an SSL setup error in
							// the next catch, yields LOAD_FAILED with the same id. This lets the
							// caller match it to its request.
							reply = new Object[] {
								ConnectionEvent.LOAD_FAILED,
									id,
									e.getMessage () == null ? "" : e.getMessage ()
							};
						}
						catch (Exception e)
						{
							e.printStackTrace ();
							reply = new Object[] {
								ConnectionEvent.LOAD_FAILED,
									id,
									e.getMessage () == null ? "" : e.getMessage ()
							};
						}
						return reply;
					}
					
					@Override
					protected void onPostExecute (Object[] result)
					{
						// Every normal path in doInBackground assigns reply, so this only guards
						// against its initial null.
						if (result != null)
						{
							ConnectionCallback (result);
						}
					}
				};
				
				// From Honeycomb on, plain execute runs tasks one at a time. The thread-pool
				// executor lets several loads run at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					task.execute ();
				}
			}
		});
	}
	
	public static void LoadPOST (final String id, final String url, final String postData)
	{
		Load (id, url, postData);
	}
}
