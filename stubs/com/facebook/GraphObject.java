// Stand-in for the Facebook SDK's graph object: the JSON that the stand-in graph answered.
package com.facebook;

import org.json.JSONObject;

public class GraphObject {

    private final JSONObject json;

    GraphObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
