/*
 * The common surface the room drives whatever the backend. It covers playing and stopping streams,
 * channel login and logout, and turning audio and video on or off. Muting works for the local
 * stream, a single remote stream or all remote streams. A listener receives sound levels.
 */
package com.cytato.livecore.wrapper;

import android.view.View;

/**
 * One RTC backend (Agora, Zego or the native TM engine) as MediaFactory hands it out.
 */
public interface IMediaPlayer {

    void setSoundLeveListener(MediaFactory.SoundLevelListener listener);

    MediaFactory.MediaType MEDIA_TYPE();

    void play(String url, View remoteView, String uid, boolean audioPlay, boolean videoPlay);

    void stop();

    void destroy();

    void logoutChannel();

    void onLoginChannel();

    void enableAudio();

    void disableAudio();

    void enableVideo();

    void disableVideo();

    boolean muteLocalAudioStream(boolean mute);

    boolean muteAllRemoteAudioStreams(boolean mute);

    int muteRemoteAudioStream(String url, boolean mute);

    boolean muteLocalVideoStream(boolean mute);

    boolean muteAllRemoteVideoStreams(boolean mute);

    int muteRemoteVideoStream(String url, boolean mute);

    int translateLevel(float level);

    void stopPlayStream(String url);
}
