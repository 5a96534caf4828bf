/*
 * Holds a received device-status message. parse fills it, and the three boolean helpers turn its
 * status and type codes into yes-or-no answers.
 */
package com.cytato.liveclass.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * updateStreamDeviceStatus message: status "1" opened, "2"/"3" closed; streamType "1" camera,
 * "2" mic, "3" both.
 */
public class UpdateStreamStatusCmdMsg {
    private String api;
    private String actorId;
    private String streamUrl;
    private String status;
    private String streamType;

    public UpdateStreamStatusCmdMsg() {
    }

    /**
     * Invalid JSON is only printed and leaves all fields null.
     */
    public void parse(String message) {
        try {
            JSONObject object = new JSONObject(message);
            // A key missing from the message leaves "" rather than null.
            api = object.optString("api");
            actorId = object.optString("actorId");
            streamUrl = object.optString("streamUrl");
            status = object.optString("status");
            streamType = object.optString("streamType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getActorId() {
        return actorId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getStatus() {
        return status;
    }

    public String getStreamType() {
        return streamType;
    }

    /**
     * Only "1" counts as open; "2", "3", "" and null all read as closed.
     */
    public boolean isStreamDeviceOpen() {
        return "1".equals(status);
    }

    /**
     * "3" covers both devices: with streamType "3", isCamera and isMic are both true. "" or null
     * makes both false.
     */
    public boolean isCamera() {
        return "1".equals(streamType) || "3".equals(streamType);
    }

    public boolean isMic() {
        return "2".equals(streamType) || "3".equals(streamType);
    }
}
