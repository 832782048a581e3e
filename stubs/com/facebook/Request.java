// Stand-in for the Facebook SDK's graph request, with no network: it answers from a small static
// graph that only a test's or a run's own put fills. GET reads a path, POST stores the parameters
// at it, DELETE removes it; an unknown path, a session that is not open or a POST without the
// publish_actions permission gives an error. The callback is posted to the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private static final Map<String, JSONObject> graph = new ConcurrentHashMap<>();

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod method;
    private Callback callback;

    /** Puts an object at a graph path; null removes the path. */
    public static void put(String graphPath, JSONObject object) {
        if (object == null) {
            graph.remove(graphPath);
        } else {
            graph.put(graphPath, object);
        }
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method) {
        this(session, graphPath, parameters, method, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.method = method;
        this.callback = callback;
    }

    // The stand-in graph has a single version.
    public void setVersion(String version) {
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Response executeAndWait() {
        final Response response = answer();
        final Callback cb = callback;
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(() -> cb.onCompleted(response));
        }
        return response;
    }

    private Response answer() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookException("Session is not open"));
        }
        try {
            if (method == HttpMethod.POST) {
                if (!session.getPermissions().contains("publish_actions")) {
                    return new Response(null, new FacebookException("Needs publish_actions"));
                }
                JSONObject posted = new JSONObject();
                for (String key : parameters.keySet()) {
                    posted.put(key, parameters.get(key));
                }
                graph.put(graphPath, posted);
                return new Response(new JSONObject(posted.toString()), null);
            }
            JSONObject found = method == HttpMethod.DELETE ? graph.remove(graphPath) : graph.get(graphPath);
            if (found == null) {
                return new Response(null, new FacebookException("Unknown path " + graphPath));
            }
            return new Response(method == HttpMethod.DELETE ? new JSONObject().put("success", true) : new JSONObject(found.toString()), null);
        } catch (JSONException e) {
            return new Response(null, new FacebookException(e.getMessage()));
        }
    }
}
