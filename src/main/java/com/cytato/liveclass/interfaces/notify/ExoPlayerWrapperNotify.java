package com.cytato.liveclass.interfaces.notify;

/**
 * Player events ExoPlayerWrapper passes on: loading, state changes (ExoPlayer states) and a
 * failed load of the media.
 */
public interface ExoPlayerWrapperNotify {
    void onLoadingChanged(boolean isLoading);

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onLoadError();
}
