package com.cytato.livecore.entity;

/**
 * The "join" message: sent to the teacher on entering, and received from the teacher with the
 * stream service to publish on.
 */
public class StreamJoin {
    private String api;
    private String actorId;
    private String actorName;
    private String actorType;
    private String appId;
    private String roomId;
    private int version;
    private String streamService;

    public void setApi(String api) {
        this.api = api;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public void setActorName(String actorName) {
        this.actorName = actorName;
    }

    public void setActorType(String actorType) {
        this.actorType = actorType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getStreamService() {
        return streamService;
    }
}
