/*
 * Media-SDK contract for a player of an RTC stream found by stream id rather than URL: set the
 * stream id and surface, then play and stop. Status changes arrive as one enum through onStatus,
 * including whether the stream is ready, and failures arrive through onError. Audio and video can
 * be muted separately, pulling can be limited to audio, and volume and statistics can be read.
 */
package com.garrora.mediasdk;

import android.view.SurfaceView;

/**
 * Player of one RTC stream given by stream id. Listeners are called on the thread that created
 * the player.
 */
public interface IRtcPlayer {

    enum TALPlayerStatus {
        TALPlayerStatusStarted,
        TALPlayerStatusStopped,
        TALPlayerStatusEndOfStream,
        TALPlayerStatusStreamReady,
        TALPlayerStatusStreamNotReady
    }

    /**
     * Unlike ILivePlayer's TALPlayerError, NoError comes first here, so the ordinals of the two
     * enums differ.
     */
    enum TALPlayerError {
        TALMediaErrorNoError,
        TALMediaErrorUnknown,
        TALMediaErrorBadNetwork,
        TALMediaErrorScheduleServer,
        TALMediaErrorRelayServer,
        TALMediaErrorNoAvailableRelayServer,
        TALMediaErrorInternalError
    }

    interface OnStatusChangedListener {
        void onStatus(TALPlayerStatus status);
    }

    interface OnErrorListener {
        void onError(TALPlayerError error);
    }

    void addStatusChangedListener(OnStatusChangedListener listener);

    void removeStatusChangedListener(OnStatusChangedListener listener);

    void removeAllStatusChangedListeners();

    void addErrorListener(OnErrorListener listener);

    void removeErrorListener(OnErrorListener listener);

    void removeAllErrorListeners();

    SurfaceView getSurfaceView();

    void setSurfaceView(SurfaceView surfaceView);

    void setStreamId(String streamId);

    void play();

    void stop();

    void destroy();

    boolean isPlaying();

    void muteAudio(boolean isMuted);

    boolean isMutedAudio();

    void muteVideo(boolean isMuted);

    boolean isMutedVideo();

    void setVolume(int volume);

    int getRealTimeVolumeLevel();

    PlayMediaStatistics[] getStatistics();

    void mute(boolean isMuted);

    boolean isMuted();

    void controlPullAudioOnly(boolean audioOnly);

    boolean isPullAudioOnly();

    void setClearWindowWhenStop(boolean clear);
}
