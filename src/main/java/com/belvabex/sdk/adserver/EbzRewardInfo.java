package com.belvabex.sdk.adserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reward an incentivized ad asks for; sent to the ad server as JSON.
 */
public class EbzRewardInfo {

    private String mName;
    private boolean mAutoComplete;

    public EbzRewardInfo(String name, boolean autoComplete) {
        mName = name;
        mAutoComplete = autoComplete;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", mName);
            json.put("autoComplete", mAutoComplete);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
