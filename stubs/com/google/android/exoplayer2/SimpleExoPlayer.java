// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): a player that loads the media it is
// given on a thread of its own (BUFFERING), learns its duration (READY) or its load error
// (onPlayerError, then IDLE), and while ready and asked to play advances its position with the
// clock until the end (ENDED). Nothing is decoded or rendered.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Playback here is only a clock. The position is the value last saved by setPosition plus the
 * realtime elapsed since then, while the player is READY and asked to play, and a posted mEnd
 * runnable moves it to ENDED. The real player derives its position from its playback thread and
 * renderers instead.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private final Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> mListeners = new CopyOnWriteArraySet<>();
    private boolean mPlayWhenReady;
    private int mState = STATE_IDLE;
    private boolean mLoading;
    private Timeline mTimeline;
    private long mDurationMs = C.TIME_UNSET;
    /** the position at mPositionAt (elapsed realtime) */
    private long mPositionMs;
    private long mPositionAt;
    private Thread mLoader;
    private int mLoadGeneration;

    SimpleExoPlayer() {
    }

    /**
     * Nothing is drawn on the surface.
     */
    public void setVideoSurfaceView(SurfaceView surfaceView) {
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        cancelLoad();
        mTimeline = null;
        mDurationMs = C.TIME_UNSET;
        setPosition(0);
        setLoading(true);
        setState(STATE_BUFFERING);
        final int generation = mLoadGeneration;
        mLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long durationMs = mediaSource.load();
                    post(generation, new Runnable() {
                        @Override
                        public void run() {
                            loaded(durationMs);
                        }
                    });
                } catch (final IOException e) {
                    post(generation, new Runnable() {
                        @Override
                        public void run() {
                            loadFailed(e);
                        }
                    });
                }
            }
        }, "SimpleExoPlayer:Loader");
        mLoader.start();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        setPosition(getCurrentPosition());
        mPlayWhenReady = playWhenReady;
        scheduleEnd();
        for (EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public void seekTo(long positionMs) {
        long position = Math.max(0, positionMs);
        if (mDurationMs != C.TIME_UNSET) {
            position = Math.min(position, mDurationMs);
        }
        setPosition(position);
        // A seek out of ENDED goes straight to READY here, while the real player passes through
        // BUFFERING first.
        if (mState == STATE_ENDED && position < mDurationMs) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
        for (EventListener listener : mListeners) {
            listener.onPositionDiscontinuity();
        }
    }

    @Override
    public void stop() {
        setPosition(getCurrentPosition());
        cancelLoad();
        setLoading(false);
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        mListeners.clear();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public Timeline getCurrentTimeline() {
        return mTimeline;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (!advancing()) {
            return mPositionMs;
        }
        long position = mPositionMs + SystemClock.elapsedRealtime() - mPositionAt;
        return Math.min(position, mDurationMs);
    }

    private void loaded(long durationMs) {
        mLoader = null;
        mDurationMs = durationMs;
        mTimeline = new Timeline(true);
        setPosition(Math.min(mPositionMs, durationMs));
        for (EventListener listener : mListeners) {
            listener.onTimelineChanged(mTimeline, null);
        }
        setState(mPositionMs < durationMs ? STATE_READY : STATE_ENDED);
        setLoading(false);
    }

    private void loadFailed(IOException error) {
        mLoader = null;
        setLoading(false);
        ExoPlaybackException playbackError = new ExoPlaybackException(error);
        for (EventListener listener : mListeners) {
            listener.onPlayerError(playbackError);
        }
        setState(STATE_IDLE);
    }

    private boolean advancing() {
        return mState == STATE_READY && mPlayWhenReady;
    }

    private void setPosition(long positionMs) {
        mPositionMs = positionMs;
        mPositionAt = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        if (mState == state) {
            return;
        }
        setPosition(getCurrentPosition());
        mState = state;
        scheduleEnd();
        for (EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }

    private void setLoading(boolean loading) {
        if (mLoading == loading) {
            return;
        }
        mLoading = loading;
        for (EventListener listener : mListeners) {
            listener.onLoadingChanged(loading);
        }
    }

    /**
     * The clock: ENDED when the position reaches the duration.
     */
    private void scheduleEnd() {
        mHandler.removeCallbacks(mEnd);
        if (advancing()) {
            mHandler.postDelayed(mEnd, mDurationMs - getCurrentPosition());
        }
    }

    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            setPosition(mDurationMs);
            setState(STATE_ENDED);
        }
    };

    private void cancelLoad() {
        mLoadGeneration++;
        if (mLoader != null) {
            mLoader.interrupt();
            mLoader = null;
        }
    }

    private void post(final int generation, final Runnable result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == mLoadGeneration) {
                    result.run();
                }
            }
        });
    }
}
