/*
 * Reads a reject-talk message from JSON into api, actorId, version and actorName, which are
 * exposed through getters and setters.
 */
package com.cytato.liveclass.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class RejectTalkMsg {
    private String api = "rejectTalk";
    /**
     * Null until parse or setActorId runs.
     */
    private String actorId;
    private String version = "1.0";
    private String actorName;

    public RejectTalkMsg() {
    }

    public void parse(String message) {
        try {
            JSONObject object = new JSONObject(message);
            // Each optString gives "" for an absent key, so even the "rejectTalk" and "1.0"
            // defaults are replaced; invalid JSON leaves all four fields untouched.
            api = object.optString("api");
            actorId = object.optString("actorId");
            version = object.optString("version");
            actorName = object.optString("actorName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getActorId() {
        return actorId;
    }

    public String getApi() {
        return api;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public void setActorName(String actorName){
        this.actorName = actorName;
    }

    public String getActorName() {
        return actorName;
    }
}
