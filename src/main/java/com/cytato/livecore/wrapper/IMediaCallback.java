package com.cytato.livecore.wrapper;

/**
 * Events a media player reports back to the room.
 */
public interface IMediaCallback {

    void onLoginChannel(String uid, int code);

    void onPlaySucc(String url);

    void onPlayStop(int reason, String streamId);

    void onPublishSuccess(String url);

    void onPublishStop(int reason, String streamId);
}
