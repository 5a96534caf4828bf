/*
 * Draws an ExoPlayer's video into a SurfaceView and keeps a control bar in step with it. setPlayer
 * moves the shared listener from the old player to the new one. From then on every player event
 * runs updateProgress, which redraws the play icon and seek bar and, while playing, reposts itself
 * each second on the view. Dragging the seek bar works the other way, seeking the player to the
 * same share of its duration. Callers toggle the shutter, surface, controller, icon, song name and
 * seek bar separately.
 */
package com.cytato.livecore.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.cytato.livecore.R;

/**
 * Player view for the audio and video documents laid over the board: the video surface, a
 * shutter over it, and a control bar along the bottom with the play state, the song name and a
 * seek bar that follows the position (and seeks when enabled).
 */
public class CustomExoPlayerView extends FrameLayout {

    /**
     * Seek bar scale: progress is position over duration in thousandths, so it runs from 0 to
     * 1000.
     */
    private static final int PROGRESS_MAX = 1000;

    private final SurfaceView surfaceView;
    private final View shutterView;
    private final LinearLayout controllerView;
    private final ImageView playImage;
    private final TextView songNameView;
    private final SeekBar seekBar;
    private final ComponentListener componentListener = new ComponentListener();
    /**
     * The one player whose events drive the bar. When it is null, the bar shows progress 0 and the
     * play icon.
     */
    private SimpleExoPlayer player;

    public CustomExoPlayerView(Context context) {
        this(context, null);
    }

    public CustomExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the surface, so it draws over it and hides the video while visible. It
        // starts out visible.
        shutterView = new View(context);
        shutterView.setBackgroundColor(Color.BLACK);
        addView(shutterView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        controllerView = new LinearLayout(context);
        controllerView.setOrientation(LinearLayout.HORIZONTAL);
        controllerView.setGravity(Gravity.CENTER_VERTICAL);
        // Half-transparent black behind the controls (alpha 0x80 out of 0xFF).
        controllerView.setBackgroundColor(0x80000000);
        playImage = new ImageView(context);
        playImage.setImageResource(R.drawable.fc_play_mp3_start);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.livecore_player_icon_size);
        controllerView.addView(playImage, new LinearLayout.LayoutParams(iconSize, iconSize));
        songNameView = new TextView(context);
        songNameView.setTextColor(Color.WHITE);
        songNameView.setSingleLine(true);
        songNameView.setVisibility(View.GONE);
        controllerView.addView(songNameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        seekBar = new SeekBar(context);
        seekBar.setMax(PROGRESS_MAX);
        seekBar.setOnSeekBarChangeListener(componentListener);
        // Width 0 with weight 1 lets the seek bar take whatever width the icon and song name
        // leave.
        controllerView.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Added last, so the bar sits above the surface and shutter, pinned to the bottom edge.
        addView(controllerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setPlayer(SimpleExoPlayer player) {
        // Setting the same player again does nothing, so the listener is never added twice.
        if (this.player == player) return;
        if (this.player != null) {
            // Detaches from the old player first; otherwise its events would keep updating this
            // view.
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.setVideoSurfaceView(surfaceView);
            player.addListener(componentListener);
        }
        // Refreshes right away, so the bar reflects the new player, or resets when the player is
        // null.
        updateProgress();
    }

    public void setShutterViewVisibility(boolean visible) {
        shutterView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showController(boolean displaySeekBar) {
        controllerView.setVisibility(displaySeekBar ? View.VISIBLE : View.GONE);
    }

    public void setSurfaceViewVisibility(boolean visibility) {
        surfaceView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void setSongName(boolean showSongName, String songName) {
        songNameView.setText(songName);
        songNameView.setVisibility(showSongName ? View.VISIBLE : View.GONE);
    }

    public void setShowPlayImage(boolean visibility) {
        playImage.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void setSeekBarEnable(boolean seekBarEnable) {
        seekBar.setEnabled(seekBarEnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the one-second repost once the view leaves the window.
        removeCallbacks(progressUpdater);
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /** Moves the seek bar to the position and, while playing, again a second later. */
    private void updateProgress() {
        // Drops any pending repost first, so events arriving between ticks never leave two
        // updaters queued.
        removeCallbacks(progressUpdater);
        // Counts as playing only when the player wants to play and is ready. Buffering or ended
        // states show the play icon and stop the ticks.
        boolean playing = player != null && player.getPlayWhenReady() && player.getPlaybackState() == ExoPlayer.STATE_READY;
        playImage.setImageResource(playing ? R.drawable.fc_play_mp3_pause : R.drawable.fc_play_mp3_start);
        long duration = player == null ? 0 : player.getDuration();
        // Example: position 30000 ms of duration 120000 ms gives 30000*1000/120000 = 250. An
        // unknown or zero duration is not positive, so the bar shows 0 and no division by zero
        // happens.
        seekBar.setProgress(duration > 0 ? (int) (player.getCurrentPosition() * PROGRESS_MAX / duration) : 0);
        if (playing) {
            // Re-arms only while playing. A paused or stopped player is redrawn by its next event
            // instead.
            postDelayed(progressUpdater, 1000);
        }
    }

    /**
     * A single instance listens to both the player and the seek bar, so events from either side
     * end in updateProgress or seekTo.
     */
    private final class ComponentListener implements ExoPlayer.EventListener, SeekBar.OnSeekBarChangeListener {

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // State changes, timeline changes, errors and position jumps all redraw through
            // updateProgress; loading and touch start or stop need nothing.
            updateProgress();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            updateProgress();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            updateProgress();
        }

        @Override
        public void onPositionDiscontinuity() {
            updateProgress();
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek. setProgress in updateProgress also fires this callback, with
            // fromUser false. Example: progress 250 on a 120000 ms track seeks to 120000*250/1000
            // = 30000 ms.
            if (fromUser && player != null && player.getDuration() > 0) {
                player.seekTo(player.getDuration() * progress / PROGRESS_MAX);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }
}
