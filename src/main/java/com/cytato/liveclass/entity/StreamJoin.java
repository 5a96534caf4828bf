/*
 * Carries a join request: parse reads a JSON message into seven fields, and toJsonString builds
 * the outgoing join object. The two directions differ: canTalk and supportStreamServices are
 * written but never parsed, and the api field is parsed but the output always says "join".
 */
package com.cytato.liveclass.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamJoin {
    private String api;
    private String actorId;
    private String actorName;
    private String actorType;
    private String appId;
    private String roomId;
    /**
     * Kept as an int here, unlike the string versions in the other message classes.
     */
    private int version;
    private String supportStreamServices;
    /**
     * Defaults to "1" and is sent unchanged unless setCanTalk is called.
     */
    private String canTalk = "1";

    public StreamJoin() {
    }

    public void parse(String message) {
        try {
            JSONObject object = new JSONObject(message);
            api = object.optString("api");
            actorId = object.optString("actorId");
            actorName = object.optString("actorName");
            actorType = object.optString("actorType");
            appId = object.optString("appId");
            roomId = object.optString("roomId");
            // A missing or non-numeric version becomes 0.
            version = object.optInt("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJsonString() {
        try {
            JSONObject object = new JSONObject();
            object.put("api", "join");
            // org.json drops a key whose value is null, so unset string fields are left out rather
            // than written as null.
            object.put("actorId", actorId);
            object.put("actorName", actorName);
            object.put("actorType", actorType);
            object.put("appId", appId);
            object.put("roomId", roomId);
            // Example: a fresh instance given only actorId "a1" yields api "join", actorId "a1",
            // version 0 and canTalk "1", with no other keys.
            object.put("version", version);
            object.put("canTalk", canTalk);
            object.put("supportStreamServices", supportStreamServices);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a put throws, in which case callers get an empty string instead of
        // JSON.
        return "";
    }

    public String getApi() {
        return api;
    }

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public String getActorName() {
        return actorName;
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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setCanTalk(String canTalk) {
        this.canTalk = canTalk;
    }

    public String getCanTalk() {
        return canTalk;
    }

    public String getSupportStreamServices() {
        return supportStreamServices;
    }

    public void setSupportStreamServices(String supportStreamServices) {
        this.supportStreamServices = supportStreamServices;
    }

    public void setApi(String api) {
        this.api = api;
    }
}
