// Stand-in for the Facebook SDK's graph response: the graph object answered, or the error.
package com.facebook;

import org.json.JSONObject;

public class Response {

    private final GraphObject graphObject;
    private final FacebookException error;

    Response(JSONObject json, FacebookException error) {
        this.graphObject = json == null ? null : new GraphObject(json);
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }
}
