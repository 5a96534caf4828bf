package com.cytato.liveclass.interfaces.notify;

import com.google.android.exoplayer2.ExoPlaybackException;

/**
 * Player events that CustomExoPlayerView passes on to ExoPlayerWrapper.
 */
public interface ExoPlayerInnerNotify {
    void onLoadingChanged(boolean isLoading);

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onPlayerError(ExoPlaybackException error);
}
