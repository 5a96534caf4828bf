/*
 * Wraps a real-time media SDK behind IMediaPlayer. The constructor adds two full-size SurfaceViews
 * to the given layouts, configures the SDK from the room config, and at once starts camera preview
 * and publishing of the student stream. play sends a stream either to the main player, drawn on
 * the teacher surface, or to a second player that is given no surface; it records the stream id
 * and starts a 2-second Timer. On each tick, MyTimeTask feeds upload and download statistics into
 * QualityStateManager and posts volume levels to the UI thread. destroy stops capture, both
 * players and the timer before releasing the SDK.
 */
package com.cytato.livecore.wrapper;

import android.os.Environment;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.orhanobut.logger.Logger;
import com.garrora.mediasdk.CaptureCommon;
import com.garrora.mediasdk.CaptureMediaStatistics;
import com.garrora.mediasdk.IRtcCapture;
import com.garrora.mediasdk.IRtcPlayer;
import com.garrora.mediasdk.PlayMediaStatistics;
import com.garrora.mediasdk.RtcSdkCommon;
import com.garrora.mediasdk.TALMediaFactory;
import com.cytato.livecore.context.WCRSDKContext;
import com.cytato.liveclass.entity.RoomLevelConfigInfo;
import com.cytato.livecore.manager.QualityStateManager;
import com.cytato.livecore.manager.ReportManager;
import com.cytato.livecore.utils.UITools;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class TmMediaPlayer<T> implements IMediaPlayer {
    private Map<String, IRtcPlayer> playerMap = new HashMap<String, IRtcPlayer>();
    /**
     * Main remote player. It renders on teacherSurface, carries the status and error listeners,
     * and is the only player whose statistics and volume are polled.
     */
    private IRtcPlayer iRtcPlayer;
    private IRtcCapture iRtcCapture;
    private SurfaceView teacherSurface; //老师
    private SurfaceView studentSurface; //学生
    /**
     * Second remote player, used by play when isPlayVideo is false. It gets no surface or
     * listeners here, and only play and destroy touch it.
     */
    private IRtcPlayer iRtcAssitantPlayer;
    private FrameLayout recorderLayout; //学生
    private FrameLayout playerLayout; //老师
    private MediaFactory.SoundLevelListener mSoundLevelListener;
    /**
     * Polling timer for statistics. It is created on the first play and cleared by destroy, so a
     * later play builds a fresh one.
     */
    private GetCurrentMediaStateTask mCurrentMediaStateTask;
    /**
     * Id of the most recent stream passed to play, from either player. MyTimeTask reports download
     * statistics under this id and skips them while it is empty.
     */
    private String currentPlayUrl;
    private WCRSDKContext wcrsdkContext;
    private IMediaCallback callback;

    private String appId;
    private String configId;

    /**
     * Order matters: createSurfaceView must run before initSDK, because initSDK hands
     * studentSurface to the capture as its preview view.
     */
    public TmMediaPlayer(WCRSDKContext wcrsdkContext, FrameLayout recorderLayout, FrameLayout playerLayout, IMediaCallback callback) {
        this.callback = callback;
        this.wcrsdkContext = wcrsdkContext;
        this.recorderLayout = recorderLayout;
        this.playerLayout = playerLayout;
        createSurfaceView();
        initSDK();
    }

    /**
     * Both views share one MATCH_PARENT params object, so each fills its whole parent layout.
     */
    private void createSurfaceView() {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        teacherSurface = new SurfaceView(wcrsdkContext.getContext());
        teacherSurface.setLayoutParams(layoutParams);
        playerLayout.addView(teacherSurface);

        studentSurface = new SurfaceView(wcrsdkContext.getContext());
        studentSurface.setLayoutParams(layoutParams);
        recorderLayout.addView(studentSurface);
    }

    /**
     * Sets up the SDK and starts publishing right away, so constructing this object turns on the
     * camera and begins the upload. The app, conference and user ids are set on RtcSdkCommon
     * before any player or capture is created.
     */
    private void initSDK() {
        TALMediaFactory.initMedia(wcrsdkContext.getContext());

        TALMediaFactory.setLogDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "logger");
        RoomLevelConfigInfo roomLevelConfigInfo = wcrsdkContext.getRoomLevelConfigInfo();
        appId = roomLevelConfigInfo.getData().getStreamSdkAppId();
        configId = wcrsdkContext.getJoinRoomInfo().getClassInfo().getClassID();
        RtcSdkCommon.setAppId(appId);
        RtcSdkCommon.setConfId(configId);
        RtcSdkCommon.setUserId(wcrsdkContext.getJoinRoomInfo().getUser().getUserId());
        RtcSdkCommon.setUserName("Android");

        iRtcPlayer = TALMediaFactory.createRtcPlayer();
        iRtcAssitantPlayer = TALMediaFactory.createRtcPlayer();
        iRtcPlayer.addStatusChangedListener(playstatusChangedListener);
        iRtcPlayer.addErrorListener(errorListener);

        iRtcCapture = TALMediaFactory.createRtcCapture();
        iRtcCapture.addStatusChangedListener(caputreChangeListener);
        iRtcCapture.enableDetectDirectionChange();
        iRtcCapture.setCameraPosition(1);
        iRtcCapture.setMirror(true);
        // Resolutions arrive as "width*height" strings, split on a literal asterisk. For example
        // "640*480" gives width 640 and height 480. Preview and encode sizes come from separate
        // config fields, and encoding is fixed at 15 fps.
        String encResolution = roomLevelConfigInfo.getData().getEncodedResolution();
        String[] encResolutionValues = encResolution.split("\\*");
        String capResolution = roomLevelConfigInfo.getData().getPreviewResolution();
        String[] capResolutionValues = capResolution.split("\\*");
        iRtcCapture.setCameraResolution(Integer.parseInt(capResolutionValues[0]), Integer.parseInt(capResolutionValues[1]));
        iRtcCapture.setEncodeResolution(Integer.parseInt(encResolutionValues[0]), Integer.parseInt(encResolutionValues[1]), 15);

        iRtcCapture.setPreviewView(studentSurface);

        iRtcCapture.startPreview();
        // The push id is the same string that the publish callback and the statistics task derive
        // from mapStudentPublishStreamUrl.
        iRtcCapture.setPushStreamId(mapStudentPublishStreamUrl());
        iRtcCapture.startPush();
        ReportManager.reportAvJoinRet("av_join");

        ReportManager.reportAvJoinRet("av_join_ret");
    }

    /**
     * Reacts only to CAPTURE_EVENT_PUBLISH_STARTED, reporting success with the student stream id;
     * the error code and all other events are ignored.
     */
    private CaptureCommon.OnStatusChangedListener caputreChangeListener = new CaptureCommon.OnStatusChangedListener() {
        @Override
        public void OnCaptureEvent(CaptureCommon.CaptureEvent event, int error) {
            switch (event) {
                case CAPTURE_EVENT_PUBLISH_STARTED:
                    callback.onPublishSuccess(mapStudentPublishStreamUrl());
                    break;
            }
        }
    };

    /**
     * Shared by the main player and createPlayer. Every TALPlayerStatusStreamReady reports success
     * with an empty string rather than a stream id.
     */
    private IRtcPlayer.OnStatusChangedListener playstatusChangedListener = new IRtcPlayer.OnStatusChangedListener() {
        @Override
        public void onStatus(IRtcPlayer.TALPlayerStatus status) {
            switch (status) {
                case TALPlayerStatusStreamReady:
                    callback.onPlaySucc("");
                    break;
                default:
                    break;
            }
        }
    };
    private IRtcPlayer.OnErrorListener errorListener = new IRtcPlayer.OnErrorListener() {
        @Override
        public void onError(IRtcPlayer.TALPlayerError error) {
            if (error != null)
                Logger.e(error.toString());
        }
    };


    @Override
    public void logoutChannel() {
    }

    @Override
    public void onLoginChannel() {
    }

    @Override
    public MediaFactory.MediaType MEDIA_TYPE() {
        return MediaFactory.MediaType.TM;
    }

    /**
     * videoPanel, uid and audioPlay are not used. Each call overwrites currentPlayUrl and the
     * teacher stream id in QualityStateManager, whichever player received the stream.
     */
    @Override
    public void play(String streamId, View videoPanel, String uid, boolean audioPlay, boolean isPlayVideo) {
        if (isPlayVideo) {
            iRtcPlayer.setSurfaceView(teacherSurface);
            iRtcPlayer.setStreamId(streamId);
            iRtcPlayer.play();
        } else {
            iRtcAssitantPlayer.setStreamId(streamId);
            iRtcAssitantPlayer.play();
        }
        this.currentPlayUrl = streamId;
        // A repeat play calls start again on the existing task. Timer refuses to schedule a
        // TimerTask twice and throws IllegalStateException, which start catches and prints, so the
        // first schedule keeps running.
        if (mCurrentMediaStateTask != null) {
            mCurrentMediaStateTask.start();
        } else {
            mCurrentMediaStateTask = new GetCurrentMediaStateTask(new MyTimeTask(this));
            mCurrentMediaStateTask.start();
        }
        QualityStateManager.getInstance().setTeacherStreamId(streamId);
        QualityStateManager.getInstance().setStudentStreamId(mapStudentPublishStreamUrl());
    }

    @Override
    public void stopPlayStream(String streamId) {

    }


    /**
     * Capture goes first, then the players, then the timer. The timer is stopped before
     * releaseMedia so that no further statistics poll runs against released SDK objects.
     */
    @Override
    public void destroy() {
        iRtcCapture.stopPreview();
        iRtcCapture.stopPush();
        iRtcCapture.removeAllStatusChangedListeners();
        iRtcCapture.destory();
        iRtcPlayer.removeAllErrorListeners();
        iRtcPlayer.removeAllStatusChangedListeners();
        iRtcPlayer.stop();
        iRtcAssitantPlayer.stop();
        if (mCurrentMediaStateTask != null) {
            mCurrentMediaStateTask.stop();
            mCurrentMediaStateTask = null;
        }
        TALMediaFactory.releaseMedia();
    }

    @Override
    public void stop() {
    }

    /**
     * Always returns true, whatever the SDK call does.
     */
    @Override
    public boolean muteLocalAudioStream(boolean mute) {
        iRtcCapture.muteAudio(mute);
        return true;
    }

    @Override
    public boolean muteLocalVideoStream(boolean mute) {
        iRtcCapture.muteVideo(mute);
        return true;
    }

    @Override
    public int muteRemoteVideoStream(String uid, boolean mute) {
        return 0;
    }

    /**
     * Video is "muted" by stopping or restarting the main player only; the assistant player is
     * untouched.
     */
    @Override
    public boolean muteAllRemoteVideoStreams(boolean mute) {
        if (mute) {
            iRtcPlayer.stop();
        } else {
            iRtcPlayer.play();
        }
        return true;
    }

    /**
     * uid is ignored: the whole main player is muted, and the method always returns 0.
     */
    @Override
    public int muteRemoteAudioStream(String uid, boolean mute) {
        iRtcPlayer.mute(mute);
        return 0;
    }

    @Override
    public boolean muteAllRemoteAudioStreams(boolean mute) {
        return false;
    }

    @Override
    public void disableAudio() {

    }

    @Override
    public void enableAudio() {

    }

    @Override
    public void enableVideo() {

    }

    @Override
    public void disableVideo() {

    }

    @Override
    public void setSoundLeveListener(MediaFactory.SoundLevelListener listener) {
        this.mSoundLevelListener = listener;
    }

    /**
     * Maps a raw volume reading onto five steps with the bounds 5, 10, 40 and 70. For example, 4.9
     * gives 0, 25 gives 2 and 70 gives 4; any value of 70 or more, including very large ones,
     * gives 4.
     */
    @Override
    public int translateLevel(float level) {
        int volumeLevel = 0;
        if (level < 5) {
            volumeLevel = 0;
        } else if (level < 10) {
            volumeLevel = 1;
        } else if (level < 40) {
            volumeLevel = 2;
        } else if (level < 70) {
            volumeLevel = 3;
        } else {
            volumeLevel = 4;
        }
        return volumeLevel;
    }

    /**
     * Builds a player wired to the same status and error listeners as the main player.
     */
    private IRtcPlayer createPlayer() {
        IRtcPlayer player = TALMediaFactory.createRtcPlayer();
        player.addStatusChangedListener(playstatusChangedListener);
        player.addErrorListener(errorListener);
        return player;
    }

    /**
     * Joins class id, user id and the constant 1, each prefixed by an underscore. For example,
     * class "c1" and user "u2" give "_c1_u2_1".
     */
    private String mapStudentPublishStreamUrl() {
        return new StringBuilder()
                .append("_").append(wcrsdkContext.getJoinRoomInfo().getClassInfo().getClassID())
                .append("_").append(wcrsdkContext.getJoinRoomInfo().getUser().getUserId())
                .append("_").append("1")
                .toString();
    }


    /**
     * Holds the player through a SoftReference, so the Timer does not keep it strongly reachable.
     * If the reference has been cleared, a run does nothing.
     */
    public static class MyTimeTask extends TimerTask {
        private SoftReference<TmMediaPlayer> mediaPlayerSoftReference;

        public MyTimeTask(TmMediaPlayer mediaPlayer) {
            this.mediaPlayerSoftReference = new SoftReference<TmMediaPlayer>(mediaPlayer);
        }

        @Override
        public void run() {
            TmMediaPlayer mediaPlayer = mediaPlayerSoftReference.get();
            if (mediaPlayer == null)
                return;

            // Upload metrics use only the first statistics entry. Quality is always recorded as 0,
            // and jitter is recorded as the RTT delay value.
            if (mediaPlayer.iRtcCapture != null) {
                CaptureMediaStatistics[] captureStatistics = mediaPlayer.iRtcCapture.getStatistics();
                if (captureStatistics != null && captureStatistics.length > 0) {
                    String streamId = mediaPlayer.mapStudentPublishStreamUrl();
                    QualityStateManager.getInstance().addUpStreamQualityValue(streamId, 0);
                    QualityStateManager.getInstance().addUpPlayVedioFPSValue(streamId, (double) captureStatistics[0].v.codecFrameRate);
                    QualityStateManager.getInstance().addUpPlayVedioBitrateValue(streamId, (double) captureStatistics[0].v.codecBitRate);
                    QualityStateManager.getInstance().addUpPktLostRateValue(streamId, captureStatistics[0].v.pktLostRate);
                    QualityStateManager.getInstance().addUpRttDelayValue(streamId, captureStatistics[0].v.jitter);

                    // Only the translated level leaves this timer thread. It is captured in a
                    // final local and delivered through UITools.runOnUiThread.
                    float volumeLevel = mediaPlayer.iRtcCapture.getRealTimeVolumeLevel();
                    final int localVolumeLevel = mediaPlayer.translateLevel(volumeLevel);
                    if (mediaPlayer.mSoundLevelListener != null) {
                        UITools.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mediaPlayer.mSoundLevelListener.onCaptureSoundLevelUpdate(localVolumeLevel);
                            }
                        });
                    }
                }
            }
            if (mediaPlayer.iRtcPlayer != null) {
                PlayMediaStatistics[] playMediaStatistics = mediaPlayer.iRtcPlayer.getStatistics();
                if (playMediaStatistics != null && playMediaStatistics.length > 0) {
                    String streamId = mediaPlayer.currentPlayUrl;
                    // Download metrics need a stream id, but the remote volume update below still
                    // runs when currentPlayUrl is empty, as long as statistics were returned.
                    if (!TextUtils.isEmpty(streamId)) {
                        QualityStateManager.getInstance().addDownStreamQualityValue(streamId, 0);
                        QualityStateManager.getInstance().addDownPlayVedioFPSValue(streamId, (double) playMediaStatistics[0].v.codecFrameRate);
                        QualityStateManager.getInstance().addDownPlayVedioBitrateValue(streamId, (double) playMediaStatistics[0].v.codecBitRate);
                        QualityStateManager.getInstance().addDownPktLostRateValue(streamId, playMediaStatistics[0].v.pktLostRate);
                        QualityStateManager.getInstance().addDownRttDelayValue(streamId, playMediaStatistics[0].v.jitter);
                    }
                    float playerVolumeLevel = mediaPlayer.iRtcPlayer.getRealTimeVolumeLevel();
                    final int remoteSoundLevel = mediaPlayer.translateLevel(playerVolumeLevel);
                    if (mediaPlayer.mSoundLevelListener != null) {
                        UITools.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mediaPlayer.mSoundLevelListener.onSoundLevelUpdate(remoteSoundLevel);
                            }
                        });
                    }
                }
            }

        }
    }

    /**
     * Runs the given task on its own Timer thread, starting at once and then every 2000 ms. After
     * stop, timer is null, so start returns without doing anything and this instance cannot be
     * restarted.
     */
    public static class GetCurrentMediaStateTask {

        private Timer timer;
        private TimerTask mTask;

        public GetCurrentMediaStateTask(TimerTask task) {
            this.mTask = task;
            // timer is always null in the constructor, so each instance creates exactly one Timer.
            if (this.timer == null) {
                this.timer = new Timer();
            }
        }

        public void start() {
            if (this.timer == null) {
                return;
            }
            try {
                timer.schedule(mTask, 0, 2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Cancelling the Timer discards its pending schedules. The task is also cancelled, and
         * timer is nulled so that repeated stop calls are harmless.
         */
        public void stop() {
            if (timer != null) {
                timer.cancel();
                if (mTask != null) {
                    try {
                        mTask.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                timer = null;
            }
        }
    }
}
