/*
 * Wraps the Zego AV kit behind IMediaPlayer. The constructor initialises the SDK from the room
 * config and puts a local and a remote TextureView into the two layouts. It then starts
 * sound-level monitoring, registers the live callback, logs into the class channel and publishes
 * the student's stream. play() gives each stream url a remote view index from a fixed pool of ten.
 * It starts the stream at once if the channel login has succeeded; otherwise it marks the stream
 * for onLoginChannel to replay. streamModelMap, url and isLoginChannel are shared by play(), the
 * SDK callbacks and the delayed retry posted after a stop. An orientation listener restarts
 * preview and publish at 90 or 270 degrees, and destroy() tears it all down.
 */
package com.cytato.livecore.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.cytato.livecore.context.WCRSDKContext;
import com.cytato.liveclass.entity.RoomLevelConfigInfo;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.livecore.entity.ZegoLiveStatusModel;
import com.cytato.livecore.manager.QualityStateManager;
import com.cytato.livecore.manager.ReportManager;
import com.cytato.liveclass.manager.ZegoApiManager;
import com.zego.zegoavkit2.AuxData;
import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.ZegoAVKitCommon;
import com.zego.zegoavkit2.ZegoAvConfig;
import com.zego.zegoavkit2.callback.ZegoLiveCallback;
import com.zego.zegoavkit2.entity.ZegoUser;
import com.zego.zegoavkit2.soundlevel.IZegoSoundLevelCallback;
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelInfo;
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelMonitor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * 即构的Sdk的封装类
 */
class ZegoMediaPlayer<T> implements IMediaPlayer {

    /**
     * Receives the login, publish and play events that the live callback forwards unchanged.
     */
    private final IMediaCallback callback;
    private ZegoAVKit mZegoAVKit;
    private MediaFactory.SoundLevelListener mSoundLeveListener;
    private WCRSDKContext wcrsdkContext;
    /**
     * Only stopVideoCall writes this flag, setting it to false; unInit calls stopVideoCall only
     * while it is true.
     */
    private boolean isVideoCallStatus = false;
    private FrameLayout playerLayout;
    private FrameLayout recorderLayout;
    /**
     * Texture 视图，用于处理纹理数据
     */
    private TextureView localTextureView;
    /**
     * The one remote view that every stream played with video is bound to; play() stores this same
     * instance in each model.
     */
    private TextureView remoteTextureView;
    /**
     * Last orientation tag applied by the listener, starting at 0. Only 90 or 270 are ever
     * written, so the first 90 or 270 reading always restarts publishing.
     */
    int mOrientation;
    private boolean isLoginChannel; //房间登录成功
    /**
     * Keyed by stream url. Each entry keeps its view index until destroy clears the map; entries
     * are never removed otherwise.
     */
    private HashMap<String, ZegoLiveStatusModel> streamModelMap = new HashMap<>();
    /**
     * Passed unchanged to enableBeautifying when the local preview is set up.
     */
    private final static int VIDEO_CONTENTS_MODE = 2;
    /**
     * Reported on every login callback, whether the login succeeded or failed.
     */
    private final static String AV_JOIN_RET = "av_join_ret";
    /**
     * Reported once, after the constructor has logged in and started publishing.
     */
    private final static String AV_JOIN = "av_join";

    /**
     * Set by play() when it runs before a successful login. It is cleared only after
     * onLoginChannel replays the cached streams, so a failed login leaves it set for the next
     * successful one.
     */
    boolean streamCached;
    /**
     * Most recent url given to play(). stop() stops only this url, and the login replay plays it
     * last.
     */
    private String url;


    /**
     * The live callback is registered before prePareLocalVideo calls loginChannel, so the login
     * result reaches the handler that replays cached streams.
     */
    public ZegoMediaPlayer(WCRSDKContext wcrsdkContext, FrameLayout recorderLayout, FrameLayout playerLayout, final IMediaCallback callback) {
        this.wcrsdkContext = wcrsdkContext;
        this.playerLayout = playerLayout;
        this.recorderLayout = recorderLayout;
        this.callback = callback;
        localTextureView = new TextureView(wcrsdkContext.getContext());
        remoteTextureView = new TextureView(wcrsdkContext.getContext());
        ViewGroup.LayoutParams videoSurFrameLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        localTextureView.setLayoutParams(videoSurFrameLP);
        remoteTextureView.setLayoutParams(videoSurFrameLP);
        this.playerLayout.addView(remoteTextureView);
        this.recorderLayout.addView(localTextureView);
        // The listener is built on the local view's context and enabled at once, so rotation can
        // restart publishing while the player is alive.
        myOrientationEventListener = new MyOrientationEventListener(localTextureView.getContext(), SensorManager.SENSOR_DELAY_NORMAL);
        // 打开重力感应器
        myOrientationEventListener.enable();
        initZegoSdk();
        ZegoAVKit.setAudioDeviceMode(2);
        ZegoSoundLevelMonitor.getInstance().setCycle(1000);
        ZegoSoundLevelMonitor.getInstance().setCallback(new IZegoSoundLevelCallback() {
            @Override
            public void onSoundLevelUpdate(ZegoSoundLevelInfo[] zegoSoundLevelInfos) {
                if (zegoSoundLevelInfos == null || zegoSoundLevelInfos.length <= 0) {
                    return;
                }
                if (mSoundLeveListener != null) {
                    // Only the first stream whose raw level is positive is reported, and the loop
                    // stops there. The value is the translated bucket, so a raw 3.0 is still sent,
                    // as level 0.
                    for (ZegoSoundLevelInfo soundLevelInfo : zegoSoundLevelInfos) {
                        if (soundLevelInfo.soundLevel > 0) {
                            int level = translateLevel(soundLevelInfo.soundLevel);
                            mSoundLeveListener.onSoundLevelUpdate(level);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onCaptureSoundLevelUpdate(ZegoSoundLevelInfo zegoSoundLevelInfo) {
                if (zegoSoundLevelInfo == null) {
                    return;
                }
                if (mSoundLeveListener != null) {
                    int level = translateLevel(zegoSoundLevelInfo.soundLevel);
                    // Unlike the remote path, capture levels are filtered after translation, so
                    // anything below a raw 5.0 (bucket 0) is dropped.
                    if (level > 0) {
                        mSoundLeveListener.onCaptureSoundLevelUpdate(level);
                    }
                }
            }
        });
        ZegoSoundLevelMonitor.getInstance().start();
        mZegoAVKit.setZegoLiveCallback(new ZegoLiveCallback() {
            @Override
            public void onVideoSizeChanged(String streamId, int width, int height) {
            }

            @Override
            public void onLoginChannel(String roomId, int errorCode) {
                // The flag must be set before the cached streams are replayed, because play()
                // decides between playing now and caching by this flag. Every url given to play()
                // is replayed, the last one last, so that it keeps the remote view.
                isLoginChannel = errorCode == 0;
                if (isLoginChannel && streamCached) {
                    for (Map.Entry<String, ZegoLiveStatusModel> cached : streamModelMap.entrySet()) {
                        if (!cached.getKey().equals(url)) {
                            playTeacherVideo(cached.getKey(), cached.getValue());
                        }
                    }
                    playTeacherVideo(url, streamModelMap.get(url));
                    // Cleared only on the successful branch, so streams cached before a failed
                    // login stay pending.
                    streamCached = false;
                }
                callback.onLoginChannel(roomId, errorCode);
                // Logged after the replay, so a successful replay shows streamCached as false
                // here.
                Logger.t("TAG").d("onLoginChannel: " + roomId + " " + errorCode + " streamCached:" + streamCached);
                ReportManager.reportAvJoinRet(AV_JOIN_RET);
            }

            @Override
            public void onPublishSucc(String streamId, String channel, HashMap<String, Object> info) {
                Logger.d("onPublishSucc: " + streamId + " " + channel);
                callback.onPublishSuccess(streamId);
            }

            @Override
            public void onPublishStop(int errorCode, String streamId, String channel) {
                callback.onPublishStop(errorCode, streamId);
            }

            @Override
            public void onPlaySucc(String streamId, String channel) {
                callback.onPlaySucc(streamId);
            }

            @Override
            public void onPlayStop(final int errorCode, final String streamID, String channel) {
                Logger.d("ZEGO ONPLAYSTOP=======>>%s %s %s", errorCode, streamID, channel);
                callback.onPlayStop(errorCode, streamID);
                // Codes 1 and 3 end the stream for good; any other stop code retries the same
                // stream after 3000 ms, on the recorder layout's UI thread, using whatever model
                // is in streamModelMap at that moment; none is left once destroy has run.
                if (errorCode != 1 && errorCode != 3) {
                    recorderLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //3s
                            ZegoLiveStatusModel model = streamModelMap.get(streamID);
                            if (model != null) {
                                playTeacherVideo(streamID, model);
                            }
                        }
                    }, 3000);
                }
            }

            @Override
            public void onPlayQualityUpdate(String streamId, ZegoAVKitCommon.StreamQuality streamQuality) {
                // Download metrics are recorded per played stream id; a null quality is skipped.
                if (streamQuality != null) {
                    QualityStateManager.getInstance().addDownStreamQualityValue(streamId, streamQuality.quality);
                    QualityStateManager.getInstance().addDownPlayVedioFPSValue(streamId, streamQuality.videoFPS);
                    QualityStateManager.getInstance().addDownPlayVedioBitrateValue(streamId, streamQuality.videoBitrate);
                    QualityStateManager.getInstance().addDownPktLostRateValue(streamId, streamQuality.pktLostRate);
                    QualityStateManager.getInstance().addDownRttDelayValue(streamId, streamQuality.rtt);
                }
            }

            @Override
            public void onPublishQualityUpdate(String streamId, ZegoAVKitCommon.StreamQuality streamQuality) {
                // Same five metrics as the play path, recorded as upload values for the published
                // stream.
                if (streamQuality != null) {
                    QualityStateManager.getInstance().addUpStreamQualityValue(streamId, streamQuality.quality);
                    QualityStateManager.getInstance().addUpPlayVedioFPSValue(streamId, streamQuality.videoFPS);
                    QualityStateManager.getInstance().addUpPlayVedioBitrateValue(streamId, streamQuality.videoBitrate);
                    QualityStateManager.getInstance().addUpPktLostRateValue(streamId, streamQuality.pktLostRate);
                    QualityStateManager.getInstance().addUpRttDelayValue(streamId, streamQuality.rtt);
                }
            }

            @Override
            public void onCaptureVideoSize(int width, int height) {

            }

            @Override
            public void onMixStreamConfigUpdate(int errorCode, String mixStreamId, HashMap<String, Object> info) {

            }

            @Override
            public AuxData onAuxCallback(int dataLength) {
                return null;
            }

            @Override
            public void onTakeLocalViewSnapshot(Bitmap bitmap) {

            }

            @Override
            public void onTakeRemoteViewSnapshot(Bitmap bitmap, ZegoAVKitCommon.ZegoRemoteViewIndex zegoRemoteViewIndex) {

            }
        });
        // Publishes under the id built from the class id and user id; the login result arrives
        // later through onLoginChannel.
        prePareLocalVideo(mapStudentPublishStreamUrl());
        ReportManager.reportAvJoinRet(AV_JOIN);
    }

    @Override
    public void setSoundLeveListener(MediaFactory.SoundLevelListener listener) {
        this.mSoundLeveListener = listener;
    }

    /**
     * Lazily built pool of remote view indices. play() pops from it and nothing shown pushes back,
     * so at most ten distinct urls get an index during the player's lifetime.
     */
    private Stack<ZegoAVKitCommon.ZegoRemoteViewIndex> unusedViewIndexList;

    private Stack<ZegoAVKitCommon.ZegoRemoteViewIndex> getUnusedViewIndexList() {
        if (unusedViewIndexList == null) {
            unusedViewIndexList = new Stack<>();
            // The first ten enum values are pushed in order, so the first pop returns values()[9],
            // then values()[8], and so on. Fewer than ten enum values would make subList throw.
            unusedViewIndexList.addAll(Arrays.asList(ZegoAVKitCommon.ZegoRemoteViewIndex.values()).subList(0, 10));
        }
        return unusedViewIndexList;
    }

    /**
     * Builds the publish stream id. Class "C1" and user "U2" give "_C1_U2_1". The same id is used
     * for the orientation restart and as the student id in QualityStateManager.
     */
    public String mapStudentPublishStreamUrl() {
        String classId = wcrsdkContext.getJoinRoomInfo().getClassInfo().getClassID();
        String uid = wcrsdkContext.getJoinRoomInfo().getUser().getUserId();
        int src = 1;
        return "_" + classId + "_" + uid + "_" + src;
    }

    /**
     * Runs in order: login, attach the local view, set orientation, start preview, then publish on
     * the stream id passed in. It returns true in every case.
     */
    private boolean prePareLocalVideo(String mapStudentPublishStreamUrl) {
        mZegoAVKit.enableAECWhenHeadsetDetected(true);
        mZegoAVKit.setFrontCam(true);
        WCRClassJoinInfo.User user = wcrsdkContext.getJoinRoomInfo().getUser();
        ZegoUser zegoUser = new ZegoUser(user.getUserId(), user.getUserName());
        String roomId = wcrsdkContext.getJoinRoomInfo().getClassInfo().getClassID();
        // The login completes asynchronously; until onLoginChannel reports errorCode 0, play()
        // only caches streams.
        mZegoAVKit.loginChannel(zegoUser, roomId);
        mZegoAVKit.setLocalView(localTextureView);
        mZegoAVKit.setLocalViewMode(ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill);
        mZegoAVKit.setAppOrientation(1);
        mZegoAVKit.enableBeautifying(VIDEO_CONTENTS_MODE);
        mZegoAVKit.startPreview();
        mZegoAVKit.enableAECWhenHeadsetDetected(true);
        mZegoAVKit.startPublish(zegoUser.getUserId(), mapStudentPublishStreamUrl);
        mZegoAVKit.enableCaptureMirror(true);
        return true;
    }

    /**
     * Binds the model's view to its index (the view is null when video was not requested), starts
     * the stream, and records the teacher and student ids for quality reporting. The SDK's start
     * result is only logged.
     */
    private void playTeacherVideo(String streamID, ZegoLiveStatusModel zegoLiveStatusModel) {
        remoteTextureView.setVisibility(View.VISIBLE);
        mZegoAVKit.setRemoteView(zegoLiveStatusModel.viewIndex, zegoLiveStatusModel.remoteView);
        mZegoAVKit.setRemoteViewMode(zegoLiveStatusModel.viewIndex, ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFit);
        Logger.d("ZEGO PLAY VIDEO STATUS=======>>%s %s", mZegoAVKit.startPlayStream(streamID, zegoLiveStatusModel.viewIndex), streamID);
        QualityStateManager.getInstance().setTeacherStreamId(streamID);
        // The student stream id is the one this player publishes.
        QualityStateManager.getInstance().setStudentStreamId(mapStudentPublishStreamUrl());
    }

    /**
     * Starts the stream on its view index without binding any remote view.
     */
    private void playTeacheAudio(String streamID, ZegoLiveStatusModel zegoLiveStatusModel) {
        mZegoAVKit.setRemoteViewMode(zegoLiveStatusModel.viewIndex, ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFit);
        Logger.d("ZEGO PLAY Audio STATUS=======>>%s %s", mZegoAVKit.startPlayStream(streamID, zegoLiveStatusModel.viewIndex), streamID);
    }

    /**
     * Stops publishing and preview, detaches the First remote view and logs out of the channel.
     */
    private void stopPublish() {
        mZegoAVKit.stopPublish();
        mZegoAVKit.stopPreview();
        mZegoAVKit.setRemoteView(ZegoAVKitCommon.ZegoRemoteViewIndex.First, null);
        mZegoAVKit.logoutChannel();
    }

    public void stopVideoCall() {
        stopPublish();
        ZegoSoundLevelMonitor.getInstance().stop();
        isVideoCallStatus = false;
    }

    /**
     * Sound monitoring is stopped even when no video call runs; the SDK itself is then released
     * through ZegoApiManager.
     */
    public void unInit() {
        if (isVideoCallStatus) {
            stopVideoCall();
        }
        ZegoSoundLevelMonitor.getInstance().stop();
        ZegoApiManager.getInstance().releaseSDK();
    }

    /**
     * The custom app id and sign key are used only when the id parses to a nonzero long and the
     * key is non-empty and decodes to at least one byte. Any other case falls back to the default
     * initSDK. For example, an id of "abc" is caught, stays 0, and takes the fallback.
     */
    private void initZegoSdk() {
        boolean init = false;
        RoomLevelConfigInfo roomLevelConfigInfo = wcrsdkContext.getRoomLevelConfigInfo();
        if (roomLevelConfigInfo != null) {
            RoomLevelConfigInfo.Data data = roomLevelConfigInfo.getData();
            String appId = data.getStreamSdkAppId();
            int businessType = data.getStreamSdkBusinessType();
            String sign = data.getStreamSdkSignKey();
            long appIdParam = 0;
            try {
                // A null or non-numeric id throws here; the exception is caught and the id is left
                // at 0.
                appIdParam = Long.valueOf(appId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (appIdParam != 0 && !TextUtils.isEmpty(sign)) {
                byte[] signKey = new byte[0];
                try {
                    signKey = Base64.decode(sign.getBytes(), Base64.DEFAULT);
                } catch (Exception e) {
                    // A decode failure shows the message in a toast and leaves the key empty,
                    // which leads to the default init below.
                    Toast.makeText(wcrsdkContext.getContext(), e.getMessage() + "", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                if (signKey.length > 0) {
                    ZegoApiManager.getInstance().initSDK(wcrsdkContext.getContext(), appIdParam, businessType, signKey);
                    init = true;
                }
            }
        }
        if (!init) {
            //这里可能签名为空
            ZegoApiManager.getInstance().initSDK(wcrsdkContext.getContext());
        }
        mZegoAVKit = ZegoApiManager.getInstance().getZegoAVKit();
        // Resolutions are read as "width*height", so "640*480" gives 640 and 480. Preview sets the
        // capture size and encoded sets the encode size. A value without '*' or with non-numbers
        // throws out of the constructor.
        if (roomLevelConfigInfo != null) {
            ZegoAvConfig zegoAvConfig = new ZegoAvConfig();
            String[] encStrings = roomLevelConfigInfo.getData().getEncodedResolution().split("\\*");
            String[] preStrings = roomLevelConfigInfo.getData().getPreviewResolution().split("\\*");
            zegoAvConfig.setVideoCaptureResolution(Integer.parseInt(preStrings[0]), Integer.parseInt(preStrings[1]));
            zegoAvConfig.setVideoEncodeResolution(Integer.parseInt(encStrings[0]), Integer.parseInt(encStrings[1]));
            mZegoAVKit.setAVConfig(zegoAvConfig);
        }
        mZegoAVKit.enableMic(true);
    }

    @Override
    public boolean muteLocalAudioStream(boolean mute) {
        // The flag is inverted for the SDK: mute true calls enableMic(false). The SDK's result is
        // returned.
        return mZegoAVKit.enableMic(!mute);
    }

    @Override
    public boolean muteAllRemoteAudioStreams(boolean mute) {
        // Toggles the speaker, which silences every remote stream at once rather than any single
        // one.
        return mZegoAVKit.enableSpeaker(!mute);
    }

    @Override
    public int muteRemoteAudioStream(String url, boolean mute) {
        ZegoLiveStatusModel zegoLiveStatusModel = streamModelMap.get(url);
        if (zegoLiveStatusModel != null) {
            // The SDK takes the view index ordinal as its channel. An unknown url returns -1
            // without touching the SDK.
            return mZegoAVKit.activateAudioPlayStream(zegoLiveStatusModel.viewIndex.ordinal(), !mute);
        } else {
            Logger.e("muteRemoteAudioStream url is not exist");
            return -1;
        }
    }

    @Override
    public boolean muteLocalVideoStream(boolean mute) {
        return mZegoAVKit.enableCamera(!mute);
    }

    @Override
    public boolean muteAllRemoteVideoStreams(boolean mute) {
        Logger.d("ZOGO muteAllRemoteVideoStreams %s", !mute);
        // Applies the mute to every url that has a model. Per-stream results, including -1, are
        // ignored, and the method returns true.
        for (final Map.Entry<String, ZegoLiveStatusModel> entry : streamModelMap.entrySet()) {
            muteRemoteVideoStream(entry.getKey(), mute);
        }
        return true;
    }

    @Override
    public int muteRemoteVideoStream(String url, boolean mute) {
        if (streamModelMap.get(url) != null) {
            // Uses the same ordinal-as-channel mapping as the audio mute; an unknown url returns
            // -1 without calling the SDK.
            return mZegoAVKit.activateVideoPlayStream(streamModelMap.get(url).viewIndex.ordinal(), !mute);
        } else {
            return -1;
        }
    }

    @Override
    public void enableAudio() {

    }

    @Override
    public void enableVideo() {

    }

    @Override
    public void disableAudio() {

    }

    @Override
    public void disableVideo() {

    }

    private ZegoLiveStatusModel getZegoLiveStatusModel() {
        return streamModelMap.get(this.url);
    }

    @Override
    public MediaFactory.MediaType MEDIA_TYPE() {
        return MediaFactory.MediaType.ZEGO;
    }

    @Override
    public void play(String url, View remoteView, String uid, boolean audioPlay, boolean videoPlay) {
        // The url is stored before the pool check, so stop() targets this url even if it gets no
        // view index.
        this.url = url;
        ZegoLiveStatusModel zegoLiveStatusModel = streamModelMap.get(url);
        if (zegoLiveStatusModel == null) {
            zegoLiveStatusModel = new ZegoLiveStatusModel();
            Stack<ZegoAVKitCommon.ZegoRemoteViewIndex> unusedViewIndexList = getUnusedViewIndexList();
            // After ten distinct urls the pool is empty: an eleventh new url is logged and
            // ignored. A url already in the map reuses its index.
            if (unusedViewIndexList.isEmpty()) {
                Logger.e("ZEGO not have enough viewIndex for stream %s", url);
                return;
            }
            zegoLiveStatusModel.viewIndex = unusedViewIndexList.pop();
            streamModelMap.put(url, zegoLiveStatusModel);
        }
        // These fields are overwritten on every call, so the latest flags for a url replace
        // earlier ones; audioOnly holds the audioPlay flag and videoOnly the videoPlay flag.
        zegoLiveStatusModel.uid = uid;
        zegoLiveStatusModel.audioOnly = audioPlay;
        zegoLiveStatusModel.videoOnly = videoPlay;
        if (videoPlay) {
            zegoLiveStatusModel.remoteView = remoteTextureView;
        } else {
            zegoLiveStatusModel.remoteView = null;
        }
        // Before login the model is already in the map, so onLoginChannel can replay it from
        // there; nothing is started here.
        if (isLoginChannel) {
            playTeacherVideo(url, zegoLiveStatusModel);
        } else {
            streamCached = true;
        }
        Logger.d("zego play %s", "url:" + url + " isLoginChannel：" + isLoginChannel);

    }


    @Override
    public void stop() {
        // Stops only the url from the latest play() call; other playing streams keep running.
        mZegoAVKit.stopPlayStream(url);
    }


    @Override
    public void stopPlayStream(String url) {
        mZegoAVKit.stopPlayStream(url);
    }

    @Override
    public void destroy() {
        // The listener is disabled first, so a rotation cannot restart publishing mid-teardown.
        // The map is cleared before stopping, so any onPlayStop retry already posted finds no
        // model and does nothing.
        myOrientationEventListener.disable();
        streamModelMap.clear();
        stop();
        logoutChannel();
        unInit();
    }

    @Override
    public void onLoginChannel() {

    }

    @Override
    public void logoutChannel() {
        mZegoAVKit.logoutChannel();
    }

    @Override
    public int translateLevel(float level) {
        if (level < 5.0f) {
            return 0;
        } else if (level < 10.0f) {
            return 1;
        } else if (level < 40.0f) {
            return 2;
        } else if (level < 70.0f) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Snaps the sensor angle to 0, 90, 180 or 270 when it lies strictly within 10 degrees of it.
     * Only 90 and 270 lead to a publish restart.
     */
    class MyOrientationEventListener extends OrientationEventListener {
        public MyOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // ORIENTATION_UNKNOWN is reported when the device lies flat.
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            int orientationTag;
            // 355 gives 0 and 95 gives 90, while 45 or exactly 10 fall in the dead zone and are
            // ignored.
            if (orientation > 350 || orientation < 10) {
                orientationTag = 0;
            } else if (orientation > 80 && orientation < 100) {
                orientationTag = 90;
            } else if (orientation > 170 && orientation < 190) {
                orientationTag = 180;
            } else if (orientation > 260 && orientation < 280) {
                orientationTag = 270;
            } else { // 抖动区间
                return;
            }
            // A restart happens only when the tag changes to 90 or 270. Publishing and preview are
            // stopped, orientation 3 is set for 90 and 1 for 270, then preview and publishing
            // resume on the same stream id. Readings of 0 and 180 change nothing.
            if ((orientationTag == 90 || orientationTag == 270) && (mOrientation != orientationTag)) {
                mZegoAVKit.stopPublish();
                mZegoAVKit.stopPreview();
                if (orientationTag == 90) {
                    mZegoAVKit.setAppOrientation(3);
                } else {
                    mZegoAVKit.setAppOrientation(1);
                }
                String streamTag = mapStudentPublishStreamUrl();
                mZegoAVKit.startPreview();
                mZegoAVKit.startPublish(wcrsdkContext.getJoinRoomInfo().getUser().getUserId(), streamTag);
                mOrientation = orientationTag;
            }
        }
    }

    /**
     * Assigned in the constructor and disabled by destroy().
     */
    private MyOrientationEventListener myOrientationEventListener;

}
