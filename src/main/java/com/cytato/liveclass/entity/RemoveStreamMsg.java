/*
 * Reads a remove-stream message from JSON into api, actorId, streamUrl and version; the setters
 * let the same fields be filled by hand.
 */
package com.cytato.liveclass.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveStreamMsg {
    private String api = "removeStream";
    /**
     * Null on a new instance until it is set.
     */
    private String actorId;
    private String streamUrl;
    private String version = "1.0";

    public RemoveStreamMsg() {
    }

    public void parse(String message) {
        try {
            // If the text is not a JSON object, this throws before any field changes, so prior
            // values, including the defaults, stay.
            JSONObject object = new JSONObject(message);
            api = object.optString("api");
            actorId = object.optString("actorId");
            // A missing streamUrl becomes "", not null.
            streamUrl = object.optString("streamUrl");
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }
}
