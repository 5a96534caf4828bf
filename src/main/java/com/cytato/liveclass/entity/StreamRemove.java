package com.cytato.liveclass.entity;

/**
 * removeStream message as Gson reads and writes it: {"api":"removeStream","streamUrl":..}.
 */
public class StreamRemove {
    private String api;
    private String streamUrl;

    public void setApi(String api) {
        this.api = api;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }
}
