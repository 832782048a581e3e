/*
 * Bridges the game to Parse: it stores key/value pairs on the device's installation record, saves
 * that record, tracks app opens and runs cloud functions. A cloud-function result moves from a
 * background task to the UI thread, then to the GL thread, where it is split across three queues
 * (type, function name, data). The game drains one event by calling GetEventType, GetEventId and
 * GetEventData once each, so the queues stay aligned. Init must run first, since it sets the GL
 * view and the installation that later calls use.
 */
package racoon.extensions;

import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;

import com.parse.ParseAnalytics;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.haxe.nme.GameActivity;
import org.haxe.nme.HaxeObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RexParse {

    private static ParseInstallation _installation;
    private static GLSurfaceView _mSurface;
    /**
     * Each callback offers one entry to each of the three queues together on the GL thread; a
     * reader that polls one queue without the other two shifts every later event.
     */
    private static ConcurrentLinkedQueue<Integer> _eventType = new ConcurrentLinkedQueue<Integer>();
    private static ConcurrentLinkedQueue<String> _eventId = new ConcurrentLinkedQueue<String>();
    private static ConcurrentLinkedQueue<String> _eventData = new ConcurrentLinkedQueue<String>();
    private static ConcurrentLinkedQueue<Object[]> _retain = new ConcurrentLinkedQueue<Object[]>();

    /**
     * Expects params as {Integer type, String function name, String data}; the offers run on the
     * GL thread, so they are ordered with the game's polling there.
     */
    private static void ParseCallback(final HaxeObject cb, final Object[] params) {
        // Runs in a thread, so you need to push it back to the GL thread
        _mSurface.queueEvent(new Runnable() {
            @Override
            public void run()
            {
                _eventType.offer((Integer) params[0]);
                _eventId.offer((String) params[1]);
                _eventData.offer((String) params[2]);

            }
        });
    }

    public static int GetEventType() {
        // Returns -1 when no event is waiting; GetEventId and GetEventData return an empty string
        // in that case.
        return (_eventType.peek() == null) ? -1 : _eventType.poll();
    }

    public static String GetEventId() {
        return (_eventId.peek() == null) ? "" : _eventId.poll();
    }

    public static String GetEventData() {
        return (_eventData.peek() == null) ? "" : _eventData.poll();
    }

    public static void Init( String applicationId, String clientId)
    {
        // Until this runs both fields are null, so the Put and Save calls and any event delivery
        // need Init first.
        _mSurface = GameActivity.getInstance().mView;
        _installation = ParseInstallation.getCurrentInstallation();
    }

    public static void TrackApp() {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                ParseAnalytics.trackAppOpened(GameActivity.getInstance().getIntent());
            }
        });
    }

    // Allow a key value pair to be stored with the installation. Arbitary key values can be stored with this
    public static void PutInstallation( String key, Object value ) {
        RexParse._installation.put(key, value);
    }


    public static void PutInstallationInt(String key, int value) {
        RexParse._installation.put(key, value);
    }

    public static void PutInstallationString(String key, String value) {
        RexParse._installation.put(key, value);
    }

    public static void PutInstallationArrayString(String key, String[] value) {
        // The String array is wrapped in a JSONArray so it is stored as a list; e.g. {"a","b"} is
        // stored as ["a","b"].
        JSONArray arrayString = new JSONArray(Arrays.asList(value));
        RexParse._installation.put(key, arrayString);
    }

    public static void SaveInstallation( boolean inBackground ) {

        // With inBackground false the save blocks the calling thread, and a failure is only
        // printed, so the caller is not told whether it worked.
        if (inBackground) {
            RexParse._installation.saveInBackground();
        } else {
            try {
                RexParse._installation.save();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    // way of sending a call and response
    public static void CallFunction( final String functionName, final String params, final HaxeObject cb ) {
        final Map<String,Object> map = new HashMap<String,Object>();
        try {
            // params must be JSON object text; each top-level key is copied into the map, e.g.
            // {"level":3} gives level mapped to 3. Malformed text throws a RuntimeException here,
            // before any network work starts.
            JSONObject jsonObject = new JSONObject(params);
            Iterator<?> keys = jsonObject.keys();

            while( keys.hasNext() ){
                String key = (String)keys.next();
                map.put(key, jsonObject.get(key));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


        // The AsyncTask is built and started on the UI thread, because older Android versions
        // require AsyncTask to be created there for onPostExecute to run on it.
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                    android.os.AsyncTask<Void, Void, ParseFunctionCallback> task = new android.os.AsyncTask<Void, Void, ParseFunctionCallback>() {

                        @Override
                        protected ParseFunctionCallback doInBackground(Void... params) {
                            ParseFunctionCallback callback = new ParseFunctionCallback();
                            try {
                                // Blocks until the cloud function answers, which is why it runs in
                                // doInBackground; the result is read as a String.
                                callback.result = ParseCloud.<String>callFunction(functionName, map);
                                callback.success = true;
                            } catch (ParseException e) {
                                // On failure the data sent to the game is the Parse error code as
                                // text, e.g. a code of 141 becomes "141".
                                callback.result = "" + e.getCode();
                                callback.success = false;
                            }
                            return callback;
                        }

                        @Override
                        protected void onPostExecute(ParseFunctionCallback callback) {
                            if (callback.success) {
                                ParseCallback(cb, new Object[]{ParseEvent.PARSE_CALL_SUCCESS, functionName, callback.result});
                            }else {
                                ParseCallback(cb, new Object[]{ParseEvent.PARSE_CALL_FAILED, functionName, callback.result});
                            }
                        }
                    };

                    // From Honeycomb on, execute() runs tasks one at a time, so the thread pool
                    // lets several calls run in parallel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
            }
        });
    }


    /**
     * Saves a Parse object with a blocking save on a background task started from the UI thread; a
     * failure is only printed and nothing is reported to the game.
     */
    private static void SaveInBackground( final ParseObject object ) {
        GameActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                android.os.AsyncTask<Void, Void, Void> task = new android.os.AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        try {
                            object.save();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                    }
                };

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        });
    }

}
