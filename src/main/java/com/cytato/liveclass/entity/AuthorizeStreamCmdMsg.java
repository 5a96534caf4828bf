/*
 * Holds one authorize-stream command parsed from JSON text; parse fills the five fields and
 * isPrompt turns the prompt string into a flag. On invalid JSON the constructor throws before any
 * assignment, so every field keeps its prior value.
 */
package com.cytato.liveclass.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeStreamCmdMsg {
    private String api;
    private String actorId;
    private int streamType;
    private String version;
    private String prompt = "1";

    public void parse(String dataJson){
        try {
            JSONObject object = new JSONObject(dataJson);
            api = object.optString("api");
            actorId = object.optString("actorId");
            streamType = object.optInt("streamType");
            version = object.optString("version");
            // An absent key gives "", which replaces the "1" default.
            prompt = object.optString("prompt");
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

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    /**
     * Anything except exactly "0" counts as a prompt, so "1", "" and null all return true.
     */
    public boolean isPrompt(){
        return !"0".equals(prompt);
    }
}
