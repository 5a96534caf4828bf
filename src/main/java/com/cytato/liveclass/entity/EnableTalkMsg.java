/*
 * Reads an enable-talk message from JSON into api, enabled and version, and reports enabled as a
 * boolean.
 */
package com.cytato.liveclass.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class EnableTalkMsg {
    private String api = "enableTalk";
    private String enabled = "";
    private String version = "1.0";

    public EnableTalkMsg() {
    }

    public void parse(String message) {
        try {
            JSONObject object = new JSONObject(message);
            api = object.optString("api");
            // An absent key gives "", which isEnabled reports as false.
            enabled = object.optString("enabled");
            version = object.optString("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    /**
     * Only the exact string "1" is true; "0", "true" or "" give false.
     */
    public boolean isEnabled() {
        if (enabled.equals("1")) {
            return true;
        } else {
            return false;
        }
    }
}
