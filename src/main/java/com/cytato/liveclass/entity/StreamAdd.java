/*
 * Serves for both directions: setters fill it for sending, and parse fills it from a received
 * message.
 */
package com.cytato.liveclass.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * addStream message: sent (as JSON through Json.toJson) when a stream is published, and parsed
 * when someone else's stream comes up. parse leaves "" for a missing key.
 */
public class StreamAdd {
    /**
     * Starts as "addStream", so an object built for sending carries the api without a setApi call;
     * parse overwrites it with whatever the message holds.
     */
    private String api = "addStream";
    private String roomId;
    private String actorId;
    private String actorName;
    private String actorType;
    private String streamUrl;
    private String streamType;
    private String playMode;
    private String appId;
    private String streamService;
    /**
     * screenStreamUrl and teacherStreamUrl have no setters, so only parse fills them.
     */
    private String screenStreamUrl;
    private String teacherStreamUrl;

    public StreamAdd() {
    }

    /**
     * Replaces every field from the message.
     */
    public void parse(String message) {
        try {
            // The constructor is the only step that can throw. On bad JSON no field changes and
            // the exception is only printed.
            JSONObject object = new JSONObject(message);
            // optString gives "" for a missing key and text for a non-string value, so a number 5
            // becomes "5". No field is left null after a successful parse.
            api = object.optString("api");
            roomId = object.optString("roomId");
            actorId = object.optString("actorId");
            actorName = object.optString("actorName");
            actorType = object.optString("actorType");
            streamUrl = object.optString("streamUrl");
            streamType = object.optString("streamType");
            playMode = object.optString("playMode");
            appId = object.optString("appId");
            streamService = object.optString("streamService");
            screenStreamUrl = object.optString("screenStreamUrl");
            teacherStreamUrl = object.optString("teacherStreamUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public void setActorName(String actorName) {
        this.actorName = actorName;
    }

    public String getActorType() {
        return actorType;
    }

    public void setActorType(String actorType) {
        this.actorType = actorType;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getPlayMode() {
        return playMode;
    }

    public void setPlayMode(String playMode) {
        this.playMode = playMode;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setStreamService(String streamService) {
        this.streamService = streamService;
    }

    public String getScreenStreamUrl() {
        return screenStreamUrl;
    }

    public String getTeacherStreamUrl() {
        return teacherStreamUrl;
    }
}
