/*
 * The constructor adds a full-size SurfaceView; setPlayer points the given player's video output
 * at that surface and registers an inner listener, detaching the listener from any previous player
 * first. The listener forwards loading, state and error events to the notify callback when one is
 * set, and drops timeline and position discontinuity events. The player's lifetime stays with the
 * caller: this view never releases it.
 */
package com.cytato.liveclass.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.cytato.liveclass.interfaces.notify.ExoPlayerInnerNotify;

/**
 * Replay player view: a surface the player renders into, and the player's events passed on to
 * the notify callback set with setNotifyback.
 */
public class CustomExoPlayerView extends FrameLayout {

    /**
     * The only child, filling the view; decoded video is rendered onto its surface.
     */
    private final SurfaceView mSurfaceView;
    /**
     * One listener object reused for every player, so removeListener finds the same instance that
     * was added.
     */
    private final ComponentListener mComponentListener = new ComponentListener();
    private SimpleExoPlayer mPlayer;
    private ExoPlayerInnerNotify mNotifyback;
    private boolean mUseController = true;

    public CustomExoPlayerView(Context context) {
        this(context, null);
    }

    public CustomExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The replay screen draws its own control bar, so the view shows no controls of its own.
     */
    public void setUseController(boolean useController) {
        mUseController = useController;
    }

    public void setPlayer(SimpleExoPlayer player) {
        // Setting the same player again does nothing, so the listener is never added to it twice.
        if (mPlayer == player) {
            return;
        }
        // Detaching from the old player stops its events from reaching this view's callback.
        if (mPlayer != null) {
            mPlayer.removeListener(mComponentListener);
        }
        mPlayer = player;
        // Passing null only detaches; the surface stays in place for a later player.
        if (player != null) {
            player.setVideoSurfaceView(mSurfaceView);
            player.addListener(mComponentListener);
        }
    }

    public void setNotifyback(ExoPlayerInnerNotify notifyback) {
        mNotifyback = notifyback;
    }

    private final class ComponentListener implements ExoPlayer.EventListener {

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Each forwarded event checks for a callback, since the player can send events before
            // setNotifyback has been called.
            if (mNotifyback != null) {
                mNotifyback.onLoadingChanged(isLoading);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (mNotifyback != null) {
                mNotifyback.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (mNotifyback != null) {
                mNotifyback.onPlayerError(error);
            }
        }

        @Override
        public void onPositionDiscontinuity() {
        }
    }
}
