/*
 * Wraps an ExoPlayer 2 SimpleExoPlayer that plays one extractor-based URL at a time into a
 * CustomExoPlayerView. init builds the bandwidth meter, the data source factory and the
 * player-event relay once. initializePlayer then creates the player and prepares the URL, and
 * releasePlayer and uninit undo these steps. Player events from the view pass through innerNotify
 * to the caller's ExoPlayerWrapperNotify and also record whether a playback error happened.
 * netStateChanged uses that record, the previous network state and the last stored position to
 * re-prepare the same URL after the network returns. switchPlayerUrl swaps the source while
 * keeping the stored position.
 */
package com.cytato.liveclass.wrapper;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.cytato.liveclass.interfaces.notify.ExoPlayerInnerNotify;
import com.cytato.liveclass.interfaces.notify.ExoPlayerWrapperNotify;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.widget.CustomExoPlayerView;

import java.io.IOException;

public class ExoPlayerWrapper {

    private final String TAG = "ExoPlayerWrapper";

    private SimpleExoPlayer player;
    private Handler mainHandler;
    /**
     * Scratch window reused by releasePlayer to ask whether the current window is seekable.
     */
    private Timeline.Window window;


    private DataSource.Factory mediaDataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private boolean shouldAutoPlay;
    private BandwidthMeter bandwidthMeter;
    private DefaultExtractorsFactory extractorsFactory;

    private CustomExoPlayerView simpleExoPlayerView;

    private Context mContext;

    /**
     * Relay handed to the view. It forwards loading and state changes to notify and tracks
     * isPlayErrorOccur.
     */
    private ExoPlayerInnerNotify innerNotify;
    private ExoPlayerWrapperNotify notify;

    // lifecycle
    private boolean isInit;

    // error recover
    private boolean netConnectFore = true;
    /**
     * Last known playback position in milliseconds. It is refreshed by getCurrentPosition and
     * releasePlayer, and used as the seek target by recovery and switchPlayerUrl. netConnectFore
     * above holds the network state from the previous netStateChanged call.
     */
    private long playerPosition;
    /**
     * Set by onPlayerError and cleared by any later state other than idle.
     */
    private boolean isPlayErrorOccur = false;

    private String playUrl = "";
    /**
     * Told false when a URL switch begins, and true if the new source fails to load.
     */
    private ReplayWrapper.OnPrepareErrorListener onPrepareErrorListener;
    private int playerWindow;

    /**
     * A second call while already initialized does nothing. The bandwidth meter also serves as the
     * data source's transfer listener, so downloads feed the bandwidth estimate used by adaptive
     * track selection in initializePlayer.
     */
    public void init(Context context, CustomExoPlayerView playerView) {
        if (isInit) {
            return;
        }
        mContext = context;
        simpleExoPlayerView = playerView;

        shouldAutoPlay = true;
        bandwidthMeter = new DefaultBandwidthMeter();
        mediaDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediaPlayerSample"),
                (TransferListener<? super DataSource>) bandwidthMeter);
        mainHandler = new Handler();
        window = new Timeline.Window();

        innerNotify = new ExoPlayerInnerNotify() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                if (notify != null) {
                    notify.onLoadingChanged(isLoading);
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (notify != null) {
                    notify.onPlayerStateChanged(playWhenReady, playbackState);
                }

                // After an error ExoPlayer goes idle, which leaves the error record set for
                // isNeedRecoverFromError; any other state means playback is under way again.
                if (playbackState != ExoPlayer.STATE_IDLE) {
                    isPlayErrorOccur = false;
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                isPlayErrorOccur = true;
            }
        };

        isInit = true;
    }

    /**
     * Releases the player first, because releasePlayer still reads window and the view; the view
     * reference itself is kept.
     */
    public void uninit() {
        if (!isInit) {
            return;
        }
        releasePlayer();

        mContext = null;
        bandwidthMeter = null;
        mediaDataSourceFactory = null;
        mainHandler = null;
        window = null;
        innerNotify = null;

        isInit = false;
    }

    /**
     * Requires init. Each call builds a fresh track selector and player for the given URL, and
     * autoStart sets play-when-ready, so false prepares the source without playing it.
     */
    public void initializePlayer(String url, boolean autoStart, ExoPlayerWrapperNotify notifyback) {
        if (!isInit) {
            return;
        }

        playUrl = url;
        notify = notifyback;

        simpleExoPlayerView.setUseController(false);
        simpleExoPlayerView.requestFocus();

        AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(mainHandler, videoTrackSelectionFactory);
        // The null argument means no DRM session manager is used.
        player = ExoPlayerFactory.newSimpleInstance(mContext, trackSelector, new DefaultLoadControl(), null, false);
        simpleExoPlayerView.setPlayer(player);
        simpleExoPlayerView.setNotifyback(innerNotify);
        player.setPlayWhenReady(autoStart);

        extractorsFactory = new DefaultExtractorsFactory();
        // The handler delivers source events to the thread that called this method; its callback
        // returns false, so messages still reach normal dispatch.
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.parse(url),
                mediaDataSourceFactory, extractorsFactory, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        }), new ExtractorMediaSource.EventListener() {
            @Override
            public void onLoadError(IOException error) {
                if (notifyback != null) {
                    notifyback.onLoadError();
                }
                FileLoger.Log("onLoadError", " error");
            }
        });
        player.prepare(mediaSource);
    }

    /**
     * Detaches the relay first, so no events reach the caller during release. The position is
     * saved only when the current window is seekable. Otherwise it stays C.TIME_UNSET, a negative
     * value in ExoPlayer, which fails the positive-position check in recoverPlayFromError.
     */
    public void releasePlayer() {
        if (player != null) {
            simpleExoPlayerView.setNotifyback(null);
            shouldAutoPlay = player.getPlayWhenReady();
            playerWindow = player.getCurrentWindowIndex();
            playerPosition = C.TIME_UNSET;
            Timeline timeline = player.getCurrentTimeline();
            if (timeline != null && timeline.getWindow(playerWindow, window).isSeekable) {
                playerPosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    /**
     * Both methods return whether they changed play-when-ready. isPlaying reflects
     * play-when-ready, not actual output, so a buffering player counts as playing and start then
     * returns false.
     */
    public boolean start() {
        boolean canStart = false;
        if (player != null && !isPlaying()) {
            player.setPlayWhenReady(true);
            Log.d("ExoPlayer", "setPlayWhenReady true");

            canStart = true;
        }
        return canStart;
    }

    public boolean pause() {
        boolean canPause = false;
        if (player != null && isPlaying()) {
            player.setPlayWhenReady(false);
            Log.d("ExoPlayer", "setPlayWhenReady false");
            canPause = true;
        }
        return canPause;
    }

    /**
     * position is in milliseconds within the current window.
     */
    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
            Log.d("ExoPlayer", "seekTo:" + position);
        }
    }

    /**
     * Returns 0 with no player; the player itself can report C.TIME_UNSET while the duration is
     * unknown.
     */
    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    /**
     * Side effect: stores the value in playerPosition, so callers that poll this keep the recovery
     * and switch seek target current. With no player it stores 0, which disables recovery.
     */
    public long getCurrentPosition(){
        playerPosition = player == null ? 0 : player.getCurrentPosition();
        return playerPosition;
    }

    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    public int getPlaystate() {
        return player == null ? ExoPlayer.STATE_IDLE : player.getPlaybackState();
    }

    /**
     * The check runs before netConnectFore is updated because it needs the previous state.
     * Example: false is reported when the network drops, and the player errors and goes idle. When
     * true arrives, the previous state false, the idle state and the error record together trigger
     * recovery.
     */
    public void netStateChanged(boolean isConnect) {
        if (isConnect && isNeedRecoverFromError()) {
            recoverPlayFromError();
        }
        netConnectFore = isConnect;
        FileLoger.Log(TAG, "netStateChanged:" + isConnect);
    }

    private boolean isNeedRecoverFromError() {
        boolean isNeedRecover = false;
        if (player == null) {
            return isNeedRecover;
        }

        int playstate = getPlaystate();
        // All three conditions are needed: the network was down at the last report, the player is
        // idle, and an error was recorded since the last non-idle state.
        if (!netConnectFore && playstate == ExoPlayer.STATE_IDLE && isPlayErrorOccur) {
            isNeedRecover = true;
            FileLoger.Log(TAG, "NeedRecoverFromError");
        }

        return isNeedRecover;
    }

    /**
     * Needs a stored URL and a positive position; otherwise nothing is done and the player stays
     * idle. It reuses the same player and re-attaches it and the relay to the view. This source
     * has no handler or listener, so its load errors are not reported.
     */
    private void recoverPlayFromError() {
        if (!playUrl.isEmpty() && playerPosition > 0) {
            FileLoger.Log(TAG, "recoverPlayFromError");
            simpleExoPlayerView.setPlayer(player);
            simpleExoPlayerView.setNotifyback(innerNotify);
            player.setPlayWhenReady(true);
            ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.parse(playUrl),
                    mediaDataSourceFactory, extractorsFactory, null, null);
            player.prepare(mediaSource);
            player.seekTo(playerPosition);
        }
    }

    /**
     * Needs a player from initializePlayer. Stops the current source, tells the listener false,
     * then prepares the new URL and seeks to the stored position, so playback resumes where the
     * last getCurrentPosition or release left it. Play-when-ready is left unchanged.
     */
    public void switchPlayerUrl(final String url) {
        playUrl = url;
        player.stop();
        if (onPrepareErrorListener != null) {
            onPrepareErrorListener.onPrepareError(false);
        }
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.parse(url),
                mediaDataSourceFactory, extractorsFactory, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        }), new ExtractorMediaSource.EventListener() {
            @Override
            public void onLoadError(IOException error) {
                if (onPrepareErrorListener != null) {
                    onPrepareErrorListener.onPrepareError(true);
                }
                Log.e(TAG, "onLoadError url:" + url);
            }
        });
        player.prepare(mediaSource);
        player.seekTo(playerPosition);
        Log.d("switch", "switch" + " url:" + url);
    }

    public void setOnPrepareListener(ReplayWrapper.OnPrepareErrorListener listener) {
        onPrepareErrorListener = listener;
    }
}
