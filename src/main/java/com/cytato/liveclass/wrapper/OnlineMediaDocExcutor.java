/*
 * init builds one ExoPlayer and attaches it to the given player view, and must run before any
 * other call. openDoc records the document's id and URL and prepares that URL paused; closeDoc and
 * playControl act only when their id matches the open document. activityPause remembers whether
 * the player was set to play and pauses it, and activityResume restarts it only in that case.
 * releasePlayer frees the player.
 */
package com.cytato.liveclass.wrapper;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.cytato.liveclass.entity.OnlineDocCmdOpen;
import com.cytato.liveclass.entity.OnlineDocInfo;
import com.cytato.liveclass.widget.CustomExoPlayerView;

/**
 * 音频、视频doc: one player for the audio (type 8) or video (type 7) document the teacher opened.
 * It waits paused until the teacher's play control.
 */
public class OnlineMediaDocExcutor {

    private SimpleExoPlayer player;
    private DefaultExtractorsFactory extractorsFactory;
    private DataSource.Factory mediaDataSourceFactory;
    private CustomExoPlayerView controlView;
    /**
     * Replaced by a fresh object on every open and close, so commands carrying the id of an
     * earlier document stop matching.
     */
    private OnlineDocInfo mDocInfo = new OnlineDocInfo();
    /**
     * Play intent saved by activityPause and read by activityResume.
     */
    private boolean playWhenResume;

    public void init(Context context, CustomExoPlayerView controlView) {
        this.controlView = controlView;
        extractorsFactory = new DefaultExtractorsFactory();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // The data source and the track selector share one bandwidth meter, so adaptive track
        // choice uses the bandwidth measured while loading.
        mediaDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediaPlayerSample"),
                bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(new Handler(), new AdaptiveVideoTrackSelection.Factory(bandwidthMeter));
        // No DRM session manager is given, and extension decoders are not preferred.
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, new DefaultLoadControl(), null, false);
        // From here the view receives the player's video and forwards its events.
        this.controlView.setPlayer(player);
    }

    public OnlineDocInfo getDocInfo() {
        return mDocInfo;
    }

    /**
     * 打开doc: prepares the document's media, paused.
     */
    public void openDoc(OnlineDocCmdOpen openCmd) {
        mDocInfo = new OnlineDocInfo();
        mDocInfo.setDocId(openCmd.getCommand().getDocID());
        mDocInfo.setDocUrl(openCmd.getCommand().getDocUrl());
        // Reads a single media file from the URL with the default extractors; no event handler or
        // listener is attached.
        MediaSource mediaSource = new ExtractorMediaSource(Uri.parse(mDocInfo.getDocUrl()), mediaDataSourceFactory, extractorsFactory, null, null);
        // prepare replaces any media loaded before, so opening a new document discards the
        // previous one.
        player.prepare(mediaSource);
        player.setPlayWhenReady(false);
    }

    public void closeDoc(String docId) {
        // Commands for any other document are ignored.
        if (!TextUtils.equals(docId, mDocInfo.getDocId())) return;
        player.stop();
        mDocInfo = new OnlineDocInfo();
    }

    /**
     * Play state 1 plays, any other pauses; position is in seconds.
     */
    public void playControl(String docId, int playState, int position) {
        if (!TextUtils.equals(docId, mDocInfo.getDocId())) return;
        // Play state is set first, then the seek: state 1 with position 75 plays from 75000 ms.
        player.setPlayWhenReady(1 == playState);
        player.seekTo(position * 1000L);
    }

    public void activityPause() {
        // Saving before pausing means resume only restarts a document that was set to play.
        playWhenResume = player.getPlayWhenReady();
        player.setPlayWhenReady(false);
    }

    public void activityResume() {
        if (playWhenResume) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Ends the player for good; nothing may be called after it.
     */
    public void releasePlayer() {
        player.release();
    }
}
