/*
 * Media-SDK contract for a player of a live stream given by URL: TALLivePlayer sets the URL, plays
 * and stops it, and learns of progress through status listeners and of failures through error
 * listeners. Several listeners of each kind can be registered and then removed one at a time or
 * all together.
 */
package com.garrora.mediasdk;

import android.view.SurfaceView;

/**
 * Player of one live stream given by URL. Listeners are called on the thread that created the
 * player.
 */
public interface ILivePlayer {

    enum TALPlayerError {
        TALMediaErrorUnknown,
        /**
         * TALLivePlayer ignores NoError when it arrives through onError.
         */
        TALMediaErrorNoError,
        TALMediaErrorBadStream,
        TALMediaErrorConnectStreamFailed,
        TALMediaErrorInternalError,
        TALMediaErrorEndOfStream
    }

    interface OnStatusChangedListener {
        void onStarted();

        void onStartBuffering();

        void onStopBuffering();

        void onStopped();

        void onNetworkConnected();

        /**
         * TALLivePlayer reports its pending line-change success at this callback.
         */
        void onFirstPacket();

        void onVideoSize(int width, int height);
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

    SurfaceView getPlaySurfaceView();

    void setSurfaceView(SurfaceView surfaceView);

    void setURL(String url);

    void setMaxBufferingTime(int time);

    void setPresentTime(int time);

    void play();

    void stop();

    void destroy();

    void mute(boolean isMuted);

    boolean isMuted();

    boolean isPlaying();

    PlayMediaStatistics[] getStatistics();

    void setClearWindowWhenStop(boolean clear);
}
