/*
 * Reads a stream-talker ping from JSON into api, actorId, talking and version; isTalking maps the
 * integer to a flag.
 */
package com.cytato.liveclass.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class PingStreamTalkerMsg {
    private String api = "streamTalkerAck";
    private String actorId = "";
    private String version = "1";
    /**
     * Talking is 1 for yes; every other number counts as not talking.
     */
    private int talking = 0;

    public PingStreamTalkerMsg() {
    }

    public void parse(String message) {
        try {
            JSONObject object = new JSONObject(message);
            // Absent string keys give "", which replaces the defaults set above.
            api = object.optString("api");
            actorId = object.optString("actorId");
            // optInt yields 0 when the key is missing or cannot be read as a number, so such a
            // message reads as not talking.
            talking = object.optInt("talking");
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

    public boolean isTalking() {
        return talking == 1;
    }

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getTalking() {
        return talking;
    }

    public void setTalking(int talking) {
        this.talking = talking;
    }
}
