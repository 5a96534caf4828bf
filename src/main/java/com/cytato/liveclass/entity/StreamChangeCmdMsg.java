package com.cytato.liveclass.entity;

/**
 * changeStream message: the stream and its new play mode.
 */
public class StreamChangeCmdMsg {
    private String api;
    private String streamUrl;
    private String playMode;

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getPlayMode() {
        return playMode;
    }
}
