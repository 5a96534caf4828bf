/*
 * Drives one ExoPlayer that plays a video or audio document on top of the slide web view. init
 * builds the player and binds it to the control view. openMedia prepares a URL paused, and
 * playOrPause applies the remote play state and a seek in seconds. adjustPptVideo turns
 * document-space geometry into four ratio fields, which the two layout methods scale by the web
 * view's current size to place either the video view or, when an icon was given, the audio icon.
 * releasePlayer sets the player to null, and most methods use the player without checking it.
 */
package com.cytato.livecore.wrapper;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.cytato.livecore.R;
import com.cytato.livecore.entity.DocCmd;
import com.cytato.livecore.entity.UpdateAVDocControl;
import com.cytato.livecore.ui.component.CustomExoPlayerView;

/**
 * 音频、视频doc，显示在画板最上层
 */

public class OnlineMediaDocExcutor {

    private Context mContext;
    private Handler mainHandler;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private DefaultBandwidthMeter bandwidthMeter;
    private DefaultExtractorsFactory extractorsFactory;
    private DefaultDataSourceFactory mediaDataSourceFactory;
    /**
     * Reused window object that releasePlayer fills to check whether the current item is seekable.
     */
    private Timeline.Window window;
    /**
     * Position in milliseconds saved at release, or C.TIME_UNSET when the window is not seekable.
     */
    private long playerPosition;
    private int playerWindow;

    private WebView webView;
    public CustomExoPlayerView controlView;
    public ImageView mp3View;//音频icon
    /**
     * Position and size of the media view as fractions of the web view, written by adjustPptVideo
     * and zero until its first call.
     */
    double widthRatio = 0;
    double heighRatio = 0;
    double posxRatio = 0;
    double posyRatio = 0;

    public void init(Context context, WebView webView, CustomExoPlayerView controlView, ImageView mp3View) {
        this.mContext = context;
        this.webView = webView;
        this.controlView = controlView;
        this.mp3View = mp3View;

        extractorsFactory = new DefaultExtractorsFactory();
        bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        mediaDataSourceFactory = new DefaultDataSourceFactory(
                context, Util.getUserAgent(context, "mediaPlayerSample"), bandwidthMeter);
        mainHandler = new Handler();
        window = new Timeline.Window();
        // Adaptive video track selection uses the shared bandwidth meter, and its events go to the
        // handler of the thread running init.
        trackSelector = new DefaultTrackSelector(mainHandler, videoTrackSelectionFactory);
        // controlView is used without a null check, so init needs a non-null control view.
        this.controlView.requestFocus();
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, new DefaultLoadControl(), null, false);
        this.controlView.setPlayer(player);
        // openMedia resets this to false, so media only starts when a playOrPause arrives.
        player.setPlayWhenReady(true);
    }

    /**
     * 打开doc（播放视频）
     */
    public void openMedia(DocCmd docCmd) {
        Uri uri = Uri.parse(docCmd.getDocUrl());
        MediaSource mediaSource = new ExtractorMediaSource(uri, mediaDataSourceFactory, extractorsFactory, null, null);
        player.prepare(mediaSource);
        player.setPlayWhenReady(false);
        // Audio shows its icon and hides the control view, which still keeps its layout space as
        // INVISIBLE. Video shows the control view.
        if (mp3View != null) {
            mp3View.setVisibility(View.VISIBLE);
            controlView.setVisibility(View.INVISIBLE);
        } else
            controlView.setVisibility(View.VISIBLE);
    }

    /**
     * 重播视频\音频
     *
     * @param url 视频地址
     */
    public void replay(String url) {
        Uri uri = Uri.parse(url);
        MediaSource mediaSource = new ExtractorMediaSource(uri, mediaDataSourceFactory, extractorsFactory, null, null);
        player.prepare(mediaSource);
        player.setPlayWhenReady(false);
        // Unlike openMedia, this always shows the control view, even when an icon is set.
        controlView.setVisibility(View.VISIBLE);
    }

    /**
     * 播放或暂停
     *
     * @param updateAVDocControl 根据该字段确定跳转进度
     */
    public void playOrPause(UpdateAVDocControl updateAVDocControl) {
        int playState = updateAVDocControl.getPlayState();
        int position = updateAVDocControl.getPosition();
        // Only state 1 plays; 0 and 2 both pause.
        player.setPlayWhenReady(1 == playState);
        // A seek happens on every call, even a pause, so the player jumps to the sender's
        // position.
        setSeek(position);
        if (mp3View != null) {
            if (playState == 0) {
                mp3View.setImageResource(R.drawable.fc_play_mp3_start);
            } else if (playState == 1) {
                mp3View.setImageResource(R.drawable.fc_play_mp3_pause);
            } else if (playState == 2) {
                mp3View.setImageResource(R.drawable.fc_play_mp3_normal);
            }
        }
        Log.d("TAG", "playOrPause: ====" + player.getPlayWhenReady() + " " + player.getCurrentPosition() + " " + updateAVDocControl.getPlayState() + " " + updateAVDocControl.getPosition());
    }

    public long getPlayerPosition() {
        return player.getCurrentPosition();
    }

    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    /**
     * 跳转视频（音频）播放进度
     *
     * @param position 单位为秒
     */
    public void setSeek(int position) {
        // Seconds become milliseconds, so 90 seeks to 90000 ms.
        player.seekTo(position * 1000);
    }

    public void  adjustPptVideo(final int fullScreen,final int x,final int y,final int w,final int h,final int cw){
        // In mode 0 the geometry is in document pixels, with width cw and a 4:3 height. For
        // example, cw 800 gives ch 600, and x 200, y 150, w 400, h 300 give ratios 0.25, 0.25, 0.5
        // and 0.5. A cw of zero or less returns before layout and keeps the old ratios.
        if (fullScreen == 0) {
            if (cw<=0)
                return;
            int ch = cw * 3 / 4; // 文档高度按4:3计算
            // Adding 0.0 forces floating-point division instead of integer division.
            posxRatio = x/(cw+0.0);
            posyRatio = y/(ch+0.0);
            widthRatio = w/(cw+0.0);
            heighRatio = h/(ch+0.0);
        } else if (fullScreen == 1) {
            posxRatio=0;
            posyRatio=0;
            widthRatio = 1;
            heighRatio = 1;
        } else if (fullScreen == 2) {
            posxRatio=0;
            posyRatio=0;
            widthRatio = 0;
            heighRatio = 0;
        }
        if (mp3View == null) {
            changeVedioViewPosAndSize();//调整视频窗口大小
        } else {
            changeMusicIconPosition();// 调整mp3icon 控制条位置
        }
    }
    private void changeVedioViewPosAndSize() {
        // A hidden video view is not resized.
        if (controlView == null || controlView.getVisibility() != View.VISIBLE)
            return;
        // Sizes are read now on the calling thread, and the layout is applied later on the view's
        // thread. For example, a 1000×750 web view with ratios 0.25/0.25/0.5/0.5 gives margins 250
        // and 187 and a size of 500×375.
        final int width = webView.getWidth();
        final int height = webView.getHeight();
        final int vedioPPTViewWidth = (int) (width*widthRatio);
        final int vedioPPTViewHeigh = (int) (height*heighRatio);
        final int vedioPPTPosX = (int) (width*posxRatio);
        final int vedioPPTPosY = (int) (height*posyRatio);
        webView.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(vedioPPTViewWidth, vedioPPTViewHeigh);
                fl.leftMargin = vedioPPTPosX;
                fl.topMargin = vedioPPTPosY;
                controlView.setLayoutParams(fl);
            }
        });
    }
    private void changeMusicIconPosition() {
        if (mp3View == null)
            return;
        final int width = webView.getWidth();
        final int height = webView.getHeight();
        final int vedioPPTPosX = (int) (width*posxRatio);
        final int vedioPPTPosY = (int) (height*posyRatio);
        webView.post(new Runnable() {
            @Override
            public void run() {

                FrameLayout.LayoutParams fl;
                // The ratios are read when the runnable runs, so any adjust made before then
                // counts.
                if(posxRatio==0&&posyRatio==0){//位置为原点时隐藏音频播放按钮（mp3icon进度条）
                    fl = new FrameLayout.LayoutParams(0,0);
                }else {
                    fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                fl.leftMargin = vedioPPTPosX;
                fl.topMargin = vedioPPTPosY;
                mp3View.setLayoutParams(fl);
            }
        });
    }

    public void releasePlayer() {
        if (player != null) {
            // The window index and position are captured before release, while the player is still
            // live.
            playerWindow = player.getCurrentWindowIndex();
            playerPosition = C.TIME_UNSET;
            Timeline timeline = player.getCurrentTimeline();
            // Only a seekable window keeps a real position; otherwise C.TIME_UNSET remains.
            if (timeline != null && timeline.getWindow(playerWindow, window).isSeekable) {
                playerPosition = player.getCurrentPosition();
            }
            player.release();
            // Clearing the field makes isPlaying return false and a second release do nothing.
            player = null;
            trackSelector = null;
        }
    }

    /**
     * 控制播放View可见性
     */
    public void setShutterViewVisibility(boolean visible) {
        controlView.setShutterViewVisibility(visible);
    }

    /**
     * 控制播放进度显示隐藏
     */
    public void showController(boolean displaySeekBar) {
        controlView.showController(displaySeekBar);
    }

    /**
     * 控制视频背景View可见性
     */
    public void setSurfaceViewVisibility(boolean visibility) {
        controlView.setSurfaceViewVisibility(visibility);
    }
    public void setSongName(boolean showSongName,String songName) {
        controlView.setSongName(showSongName, songName);
    }
    /**
     * 控制mp3播放icon显隐
     */
    public void setShowPlayImage(boolean visibility) {
        controlView.setShowPlayImage(visibility);
    }
    /**
     * 控制视频播放进度条是否可拖动
     *
     * @param seekBarEnable 是否可拖动
     */
    public void setSeekBarEnable(boolean seekBarEnable) {
        if (controlView != null)
            controlView.setSeekBarEnable(seekBarEnable);
    }

    public boolean isPlaying(){
        if (player==null) {
            return false;
        }
        // This reports play-when-ready, so buffering or an ended item with play-when-ready still
        // set counts as playing.
        return player.getPlayWhenReady();
    }
}
