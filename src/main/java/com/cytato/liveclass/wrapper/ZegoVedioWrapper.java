/*
 * Connects a live class to the Zego audio/video SDK. init sets up the SDK, registers one callback
 * object and logs into the room's channel. processMessage turns room messages into StreamInfo
 * entries in playingStream and starts or stops their playback; a stream that arrives before login
 * is marked as waiting and started by the login callback. The SDK's play and publish callbacks set
 * each entry's playing flag, show or hide the video view, rate-limit reports and forward events to
 * ZegoWrapperNotify. Modes "1" and "2" render into the video view and drive a one-second volume
 * poll, mode "3" renders into the hidden view, and uninit tears all of it down.
 */
package com.cytato.liveclass.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;

import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.RoomLevelConfigInfo;
import com.cytato.liveclass.entity.StreamAdd;
import com.cytato.liveclass.entity.StreamChangeCmdMsg;
import com.cytato.liveclass.entity.StreamRemove;
import com.cytato.liveclass.entity.UpdateStreamStatusCmdMsg;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.interfaces.notify.ZegoWrapperNotify;
import com.cytato.liveclass.manager.CloudConfigManager;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.QualityStateManager;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.manager.ZegoApiManager;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.Json;
import com.cytato.liveclass.utils.ReportFrequencyFilter;
import com.cytato.liveclass.utils.ToastUtils;
import com.zego.zegoavkit2.AuxData;
import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.ZegoAVKitCommon;
import com.zego.zegoavkit2.callback.ZegoLiveCallback;
import com.zego.zegoavkit2.entity.ZegoUser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*
 *接入了Zego音视频的wrapper
 */
public class ZegoVedioWrapper {
    private final String TAG = "ZegoVedioWrapper";

    Context mContext;

    private WCRClassJoinInfo joinRoomInfo;
    // 即构对象
    private ZegoAVKit mZegoAVKit;

    //是否登录
    boolean zegoLogIn;

    // 接受视频的View
    SurfaceView mVedioView;
    /**
     * Receives mode "3" streams through the SDK's remote view First, while mVedioView is bound to
     * remote view Second.
     */
    View mHideView;
    boolean mZegoStreamCached;
    /**
     * Set and cleared only by updateStreamDeviceStatus messages with deviceType "1"; while true,
     * onPlaySucc does not show mVedioView and isTeacherVedioVisible returns false.
     */
    boolean mIsTeacherCloseCamera;
    /**
     * Last value passed to onTeacherOnPlatform, kept so isTeacherOnPlatForm can answer without
     * asking the listener; uninit resets it to false.
     */
    boolean isTeacherOnPlatform = false;
    /**
     * Gates the volume poll: updateTeacherVolume() only reads a level and schedules the next tick
     * while this is true.
     */
    boolean isUpdateTeacherVolume = false;

    //正在播放的流,key 为 streamurl
    Map<String, StreamInfo> playingStream;
    /**
     * True from the end of init until uninit; play and publish callbacks and most public methods
     * return early while it is false.
     */
    private boolean mZegoInit;


    // 通知back即构消息
    ZegoWrapperNotify notifyBack;

    // 推流地址
    String publishUrl;

    //暂停播放标记
    boolean isPause = false;


    /**
     * Limits how often some SDK events are reported; it is set up in init and released in uninit.
     */
    ReportFrequencyFilter reportFilter = new ReportFrequencyFilter();

    /**
     * Builds all per-session state and must run before any other method. It uses the user from the
     * class join info, so that info must already hold a user. The SDK is initialised with the room
     * config's app ID, business type and Base64 sign key when all are usable, and otherwise with
     * ZegoApiManager's default initSDK. The callback is registered before loginChannel so the
     * login result reaches onLoginChannel; mZegoInit is set only after the login call.
     */
    public void init(Context context, String roomid, SurfaceView vedioView, View hideView, ZegoWrapperNotify back) {
        joinRoomInfo = LiveClassManager.getInstance().getClassInfo();
        playingStream = new HashMap<>();
        mContext = context;
        mVedioView = vedioView;
        mHideView = hideView;
        notifyBack = back;
        QualityStateManager.getInstance().setSdkType("zego");
        reportFilter.init();
        boolean isSdkInit = false;
        RoomLevelConfigInfo roomConfig = CloudConfigManager.getInstance().getRoomLevelConfig();
        // No room config means no keyed init, so isSdkInit stays false and the default initSDK at
        // the end is used.
        if(roomConfig!=null)
        {
            String appidString = CloudConfigManager.getInstance().getRoomLevelConfig().getData().getStreamSdkAppId();
            int businessType = CloudConfigManager.getInstance().getRoomLevelConfig().getData().getStreamSdkBusinessType();
            String signkey = CloudConfigManager.getInstance().getRoomLevelConfig().getData().getStreamSdkSignKey();
            // Stays 0 when the app ID string does not parse as a long, and a zero ID skips the
            // keyed init.
            long appId = 0;
            try{
                appId = Long.valueOf(appidString);
            }catch (Exception e){e.printStackTrace();}
            if(appId!=0&&!TextUtils.isEmpty(signkey)){
                // Starts empty so that a failed decode leaves length 0 and the code falls back to
                // the default init instead of passing a bad key.
                byte[] signKey = new byte[0];
                try{
                    signKey =   Base64.decode(signkey.getBytes(), Base64.DEFAULT);
                }catch (Exception e){
                    ToastUtils.show(context, e.getMessage());
                    e.printStackTrace();
                }
                if(signKey.length>0){
                    ZegoApiManager.getInstance().initSDK(context, appId, businessType, signKey);
                    isSdkInit = true;
                }
            }
        }


        if(!isSdkInit) ZegoApiManager.getInstance().initSDK(context);
        mZegoAVKit = ZegoApiManager.getInstance().getZegoAVKit();
        FileLoger.Log(TAG, "zego init version:" + mZegoAVKit.version());
        // All callbacks share this wrapper's fields; the play and publish ones look entries up in
        // playingStream by the stream URL the SDK passes back.
        mZegoAVKit.setZegoLiveCallback(new ZegoLiveCallback() {

            //流质量回调
            @Override
            public void onPlayQualityUpdate(String streamId, ZegoAVKitCommon.StreamQuality streamQuality) {
                // Quality, FPS and bitrate are stored per stream ID in QualityStateManager; unlike
                // the play and publish callbacks, this one has no mZegoInit guard.
                QualityStateManager.getInstance().addDownStreamQualityValue(streamId, streamQuality.quality);
                QualityStateManager.getInstance().addDownPlayVedioFPSValue(streamId, streamQuality.videoFPS);
                QualityStateManager.getInstance().addDownPlayVedioBitrateValue(streamId, streamQuality.videoBitrate);
                String notes = String.format(Locale.ENGLISH, "onPlayQualityUpdate:%s,%d,%.1f,%.1f", streamId, streamQuality.quality, streamQuality.videoFPS, streamQuality.videoBitrate);
            }

            //推流质量通知
            @Override
            public void onPublishQualityUpdate(String streamId, ZegoAVKitCommon.StreamQuality streamQuality) {
                QualityStateManager.getInstance().addUpStreamQualityValue(streamId, streamQuality.quality);
                QualityStateManager.getInstance().addUpPlayVedioFPSValue(streamId, streamQuality.videoFPS);
                QualityStateManager.getInstance().addUpPlayVedioBitrateValue(streamId, streamQuality.videoBitrate);
                String msg = String.format(Locale.ENGLISH, "onPublishQulityUpdate:%s,%d,%.1f,%.1f", streamId, streamQuality.quality, streamQuality.videoFPS, streamQuality.videoBitrate);
                Logger.d("netquality: %s",msg);
            }

            @Override
            public void onVideoSizeChanged(String streamId, int width, int height) {
            }

            @Override
            public void onCaptureVideoSize(int width, int height) {
            }


            @Override
            public AuxData onAuxCallback(int dataLength) {
                return null;
            }


            @Override
            public void onLoginChannel(String channel, int error) {
                if (!mZegoInit)
                    return;
                zegoLogIn = true;
                // Starts the entries dealAddStreamMsg queued while not logged in; startPlayInner
                // skips any entry that is already playing.
                for (String streamurl : playingStream.keySet()) {
                    StreamInfo info = playingStream.get(streamurl);
                    if (info.isWaitForPlay()) {
                        startPlayInner(info);
                    }
                }
                FileLoger.Log(TAG, "zego:onLoginChannel  " + channel + "  " + error);

                String msg = String.format(Locale.ENGLISH, "s-%s,%d", channel, error);
                // The join result is reported as 0 for error 0 and 1 for anything else, with
                // "s-<channel>,<error>" as detail.
                if (error != 0) {
                    ReportManager.reportAVEventRet("zego", "av_join_ret", "", 1, msg);
                } else {
                    ReportManager.reportAVEventRet("zego", "av_join_ret", "", 0, msg);
                }
            }

            @Override
            public void onTakeLocalViewSnapshot(Bitmap bitmap) {

            }

            @Override
            public void onTakeRemoteViewSnapshot(Bitmap bitmap, ZegoAVKitCommon.ZegoRemoteViewIndex zegoRemoteViewIndex) {
            }

            @Override
            public void onMixStreamConfigUpdate(int errorCode, String mixStreamId, HashMap<String, Object> hashMap) {

            }

            @Override
            public void onPublishSucc(String streamUrl, String channel, HashMap<String, Object> hashMap) {
                if (!mZegoInit)
                    return;

                // The listener is told before the rate check, so it hears every success even when
                // the report is suppressed.
                if (notifyBack != null)
                    notifyBack.onPublishSuccess(streamUrl);
                //上报控制频率
                if(!reportFilter.isPassCheck())return;
                // When the filter rejects, this return also skips the file log, unlike
                // onPublishStop which logs every time.
                FileLoger.Log(TAG, "zego:onPublishSucc  " + streamUrl + "  " + channel);
                ReportManager.reportAVSubEvent("zego", "on_publish_start", String.format(Locale.ENGLISH, "s-%s,%s", streamUrl, channel));
            }

            @Override
            public void onPublishStop(int state, String streamUrl, String channel) {

                if (!mZegoInit)
                    return;

                if (notifyBack != null)
                    notifyBack.onPublishStop(streamUrl);
                //上报控制频率
                if(reportFilter.isPassCheck()) {
                    String msg = String.format(Locale.ENGLISH, "s-%s,%s,%d", streamUrl, channel, state);
                    // State 1 is reported as an ordinary stop event; any other state goes out as
                    // media error 1007 with the state as detail.
                    if (state == 1) {
                        ReportManager.reportAVSubEvent("zego", "on_publish_stop", msg);
                    } else {
                        ReportManager.reportError("media", "1007", msg, "zego", String.format(Locale.ENGLISH, "%d", state));
                    }
                }
                FileLoger.Log(TAG, "zego:onPublishStop  " + streamUrl + "  " + channel);

            }

            @Override
            public void onPlaySucc(String streamUrl, String channel) {
                if (!mZegoInit)
                    return;
                // "0" is the default for URLs not in playingStream, which matches neither "1" nor
                // "2", so an unknown stream changes no view or platform state.
                String playMode = "0";
                if (playingStream.containsKey(streamUrl)) {
                    StreamInfo info = playingStream.get(streamUrl);
                    playMode = info.getPlayMode();
                    // isPlay is set from this SDK callback rather than in startPlayInner, so
                    // startPlay and pausePlay act on what the SDK reports.
                    info.setPlay(true);
                }
                if ("1".equals(playMode) || "2".equals(playMode)) {
                    if (!mIsTeacherCloseCamera) {
                        mVedioView.setVisibility(View.VISIBLE);
                        // Mode "1" puts the teacher on the platform and mode "2" takes them off;
                        // both only run when the camera is not closed.
                        if ("1".equals(playMode) && notifyBack !=null) {
                            teacherOnPlatForm(true);
                        } else if ("2".equals(playMode) && notifyBack !=null ){
                            teacherOnPlatForm(false);
                        }
                    }
                }
                if (reportFilter.isPassCheck()) {
                    ReportManager.reportAVSubEvent("zego", "on_play_start", String.format(Locale.ENGLISH, "s-%s,%s", streamUrl, channel));
                }
                FileLoger.Log(TAG, "zego:onPlaySucc  " + streamUrl + "  " + channel);
            }

            @Override
            public void onPlayStop(int state, String streamUrl, String channel) {
                if (!mZegoInit)
                    return;
                String playMode = "0";
                if (playingStream.containsKey(streamUrl)) {
                    StreamInfo info = playingStream.get(streamUrl);
                    playMode = info.getPlayMode();
                    info.setPlay(false);
                }

                if ("1".equals(playMode) || "2".equals(playMode)) {
                    // When pausePlay caused the stop, this returns before hiding the view,
                    // changing the platform flag or stopping the volume poll, and the log and
                    // report are skipped too.
                    if(isPause)return;//暂停也在这做
                    mVedioView.setVisibility(View.GONE);
                    if ("1".equals(playMode) && notifyBack !=null ) {
                        teacherOnPlatForm(false);
                    }
                    stopUpdateTeacherVomume();
                }

                FileLoger.Log(TAG, "zego:onPlayStop  " + streamUrl + "  " + channel);
                if (!reportFilter.isPassCheck())
                    return;
                String msg = String.format(Locale.ENGLISH, "s-%s,%s", streamUrl, channel);
                // State 1 is a normal stop; any other state is reported as media error 1003.
                if (state == 1) {
                    ReportManager.reportAVSubEvent("zego", "on_play_stop", msg);
                } else {
                    ReportManager.reportError("media", "1003", msg, "zego", String.format(Locale.ENGLISH, "%d", state));
                }
            }

        });

        //登录房间
        WCRClassJoinInfo.User user = joinRoomInfo.getUser();
        // The class user's ID and name become the SDK user, and the room ID is used as the channel
        // name.
        ZegoUser zegoUser = new ZegoUser(user.getUserId(), user.getUserName());
        mZegoAVKit.loginChannel(zegoUser, roomid);
        mZegoInit = true;


        ReportManager.reportAVEvent("zego", "av_join", "", roomid);
    }


    /**
     * Order matters here: the volume poll is stopped while notifyBack is still set so the listener
     * gets a final level of 0, and nulling mVedioView also ends any pending poll tick because
     * updateTeacherVolume checks it. The channel is left before the SDK is released. Because
     * mZegoInit is cleared first, a second call returns at once, and SDK callbacks arriving later
     * are ignored by their guards.
     */
    public void uninit() {
        if (!mZegoInit)
            return;
        stopUpdateTeacherVomume();
        mZegoInit = false;
        isTeacherOnPlatform = false;
        notifyBack = null;
        mContext = null;
        mVedioView = null;
        if (mZegoAVKit != null) {
            mZegoAVKit.logoutChannel();
        }
        playingStream.clear();
        ZegoApiManager.getInstance().releaseSDK();
        reportFilter.uninit();
        FileLoger.Log(TAG, "zego:uninit");
    }


    //开始播放
    public void startPlay() {
        // Clears isPause first so later onPlayStop callbacks are no longer cut short, then
        // restarts each entry that still needs playing but is not playing; for example, an entry
        // stopped by pausePlay has isPlay false once its stop callback has come, and isNeedPlay
        // still true, so it is started again.
        if (!mZegoInit)
            return;
        FileLoger.Log(TAG, "zego:startPlay");
        isPause = false;
        for (String streamUrl : playingStream.keySet()) {
            StreamInfo info = playingStream.get(streamUrl);
            if (!info.isPlay() && info.isNeedPlay()) {
                startPlayInner(info);
            }
        }

    }

    //停止播放(暂停)
    public void pausePlay() {
        // isPause is raised only when at least one entry is playing; stopPlayInner only asks the
        // SDK to stop, and isPlay turns false when onPlayStop arrives.
        if (!mZegoInit)
            return;
        FileLoger.Log(TAG, "zego:pausePlay");
        for (String streamUrl : playingStream.keySet()) {
            StreamInfo info = playingStream.get(streamUrl);
            if (info.isPlay()) {
                isPause = true;
                stopPlayInner(info);
            }
        }
    }

    //增加重连播放操作
    public void netStateChanged(boolean connected)
    {
        // A reconnect replays whatever still needs playing through startPlay; a disconnect changes
        // nothing here.
        if(connected)startPlay();
    }

    //推送流
    public void publishUrl(String url) {

        // The camera is turned off before publishing, and the report labels the stream "audio".
        // The URL is kept so stopPublishUrl only stops the stream started here.
        if (!mZegoInit)
            return;
        mZegoAVKit.enableCamera(false);
        mZegoAVKit.startPublish("",url);
        this.publishUrl = url;
        ReportManager.reportAVSubEvent("zego", "start_publish", String.format(Locale.ENGLISH, "streamid-%s,audio", url));
        FileLoger.Log(TAG, "zego:publishUrl:" + url);
    }

    //停止推送
    public void stopPublishUrl(String url) {

        if (!mZegoInit)
            return;
        FileLoger.Log(TAG, "zego:stopPublishUrl");
        // Only the URL currently published is stopped; resetting publishUrl to "" makes a repeated
        // call, or a call with any other URL, do nothing.
        if (!TextUtils.isEmpty(publishUrl) && publishUrl.equals(url)) {
            mZegoAVKit.stopPublish();
            publishUrl = "";
            ReportManager.reportAVSubEvent("zego", "stop_publish", String.format(Locale.ENGLISH, "streamid-%s,audio", url));
            FileLoger.Log(TAG, "zego:stopPublishUrl excute:" + url);
        }
    }


    //处理主消息
    public void processMessage(String type, String message) {
        // Dispatches on the message type: "addStream", "removeStream", "updateStreamDeviceStatus"
        // and "changeStream"; any other type is only logged.
        if (!mZegoInit)
            return;
        Logger.json(message);
        if ("addStream".equals(type)) {
            StreamAdd msg = new StreamAdd();
            msg.parse(message);
            //上报主消息
            String label = "streamUrl-"+msg.getStreamUrl();
            label = label + "," + msg.getStreamType();
            // The receipt is reported before validation, so malformed and own-stream messages are
            // reported too.
            ReportManager.reportRecvPrimaryMessage("addstream",msg.getStreamUrl(),label);

            if (msg.getRoomId().isEmpty() || msg.getStreamUrl().isEmpty()) {
                FileLoger.Log("error", "addstream msg wrong:" + message);
                return;
            }
            //无本人id或自己的addstream  直接忽略
            String userid = LiveClassManager.getInstance().getClassInfo().getUser().getUserId();
            // Streams whose actor is this user are never played back, and nothing is played when
            // the user ID is empty.
            if (TextUtils.isEmpty(userid) || userid.equals(msg.getActorId())) {
                return;
            }
            dealAddStreamMsg(msg);

        } else if ("removeStream".equals(type)) {
            StreamRemove msg = Json.get().toObject(message, StreamRemove.class);
            //上报主消息
            ReportManager.reportRecvPrimaryMessage("removestream",msg.getStreamUrl(),"streamUrl-"+msg.getStreamUrl());
            if (playingStream.containsKey(msg.getStreamUrl())) {
                StreamInfo info = playingStream.get(msg.getStreamUrl());
                // isNeedPlay is cleared first so a later startPlay cannot restart the stream
                // before its entry is removed.
                info.setNeedPlay(false);
                if (info.isPlay()) {
                    stopPlayInner(info);
                }
                removeStreamInfoFromLocal(msg.getStreamUrl());
            }
        } else if ("updateStreamDeviceStatus".equals(type)) {
            UpdateStreamStatusCmdMsg msg = Json.get().toObject(message, UpdateStreamStatusCmdMsg.class);
            String url = msg.getStreamUrl();
            String status = msg.getStatus();
            String deviceType = msg.getStreamType();
            if (playingStream.containsKey(url)) {
                StreamInfo info = playingStream.get(url);

                // Status "2" or "3" closes and "1" opens; deviceType "1" toggles the video view
                // and camera flag, "2" the volume poll, "3" the whole stream. For example status
                // "3" with deviceType "2" stops the poll and sends level 0 but keeps playing.
                if ("3".equals(status) || "2".equals(status)) {
                    if ("1".equals(deviceType)) {
                        mVedioView.setVisibility(View.GONE);
                        mIsTeacherCloseCamera = true;
                        FileLoger.Log(TAG, "DeviceStatus:teacher close vedio");
                    } else if ("2".equals(deviceType)) {
                        stopUpdateTeacherVomume();
                        FileLoger.Log(TAG, "DeviceStatus:teacher close audio");
                    } else if ("3".equals(deviceType)) {
                        // Only asks the SDK to stop; isPlay turns false in onPlayStop, and the
                        // entry stays in the map so status "1" can restart it.
                        stopPlayInner(info);
                        FileLoger.Log(TAG, "DeviceStatus:teacher close vedio and audio");
                    }
                }
                if ("1".equals(status)) {
                    if ("1".equals(deviceType)) {
                        mVedioView.setVisibility(View.VISIBLE);
                        mIsTeacherCloseCamera = false;
                        FileLoger.Log(TAG, "DeviceStatus:teacher open vedio");
                    } else if ("2".equals(deviceType)) {
                        FileLoger.Log(TAG, "DeviceStatus:teacher open audio");
                        startUpdateTeacherVomume();
                    } else if ("3".equals(deviceType)) {
                        startPlayInner(info);
                        FileLoger.Log(TAG, "DeviceStatus:teacher open vedio and audio");
                    }
                }
            }

        } else if ("changeStream".equals(type)) {
            StreamChangeCmdMsg msg = Json.get().toObject(message, StreamChangeCmdMsg.class);

            //上报主消息
            String label = "streamUrl-"+msg.getStreamUrl();
            label = label + "," + msg.getPlayMode();
            ReportManager.reportRecvPrimaryMessage("changestream",msg.getStreamUrl(),label);
            // The mode is stored first because isTeacherVedioVisible reads the stored mode and
            // playing flag.
            updateStreamPlaymode(msg.getStreamUrl(), msg.getPlayMode());
            if ("1".equals(msg.getPlayMode())) {
                // Mode "1" puts the teacher on the platform only if their video is currently
                // shown; mode "2" always takes them off.
                if (isTeacherVedioVisible(msg.getStreamUrl()) && notifyBack !=null) {
                    teacherOnPlatForm(true);
                }
            } else if ("2".equals(msg.getPlayMode()) && notifyBack !=null) {
                teacherOnPlatForm(false);
            }

        }

    }

    /**
     * True only when the camera is not closed and the stream is in the map with mode "1" or "2"
     * and is playing.
     */
    private boolean isTeacherVedioVisible(String streamUrl) {
        if (mIsTeacherCloseCamera)
            return false;
        if (playingStream.containsKey(streamUrl)) {
            StreamInfo info = playingStream.get(streamUrl);
            if (("1".equals(info.getPlayMode()) || "2".equals(info.getPlayMode())) && info.isPlay()) {
                return true;
            }
        }
        return false;

    }


    public boolean isTeacherOnPlatForm() {
        return isTeacherOnPlatform;
    }

    /**
     * notifyBack must be non-null here; each caller checks it before calling.
     */
    private void teacherOnPlatForm(boolean onPlatForm) {
        isTeacherOnPlatform = onPlatForm;
        notifyBack.onTeacherOnPlatform(onPlatForm);
        FileLoger.Log(TAG, "teacher on platform:" + onPlatForm);
    }


    /**
     * Returns at once for an empty URL or an entry already playing. Modes "1" and "2" bind remote
     * view Second to mVedioView, start the stream and start the volume poll; mode "3" binds remote
     * view First to mHideView. Any other mode starts nothing but is still logged and reported.
     * isPlay is not set here; onPlaySucc sets it.
     */
    private void startPlayInner(StreamInfo info) {
        if (TextUtils.isEmpty(info.getStreamUrl()) || info.isPlay()) {
            return;
        }
        if ("1".equals(info.getPlayMode()) || "2".equals(info.getPlayMode())) {
            mZegoAVKit.setRemoteViewMode(ZegoAVKitCommon.ZegoRemoteViewIndex.Second, ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill);
            mZegoAVKit.setRemoteView(ZegoAVKitCommon.ZegoRemoteViewIndex.Second, mVedioView);
            mZegoAVKit.startPlayStream(info.getStreamUrl(), ZegoAVKitCommon.ZegoRemoteViewIndex.Second);
            startUpdateTeacherVomume();
        }
        if ("3".equals(info.getPlayMode())) {
            mZegoAVKit.setRemoteViewMode(ZegoAVKitCommon.ZegoRemoteViewIndex.First, ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill);
            mZegoAVKit.setRemoteView(ZegoAVKitCommon.ZegoRemoteViewIndex.First, mHideView);
            mZegoAVKit.startPlayStream(info.getStreamUrl(), ZegoAVKitCommon.ZegoRemoteViewIndex.First);
        }
        FileLoger.Log(TAG, String.format("zego:startPlay excute:%s,playmode:%s", info.getStreamUrl(), info.getPlayMode()));
        ReportManager.reportAVSubEvent("zego", "start_play", String.format(Locale.ENGLISH, "url-%s,%s", info.getStreamUrl(), info.getPlayMode()));
    }

    /**
     * Does nothing unless the entry is marked playing; isPlay is cleared later by onPlayStop, not
     * here.
     */
    private void stopPlayInner(StreamInfo info) {
        if (TextUtils.isEmpty(info.getStreamUrl()) || !info.isPlay()) {
            return;
        }
        mZegoAVKit.stopPlayStream(info.getStreamUrl());
        ReportManager.reportAVSubEvent("zego", "stop_play", String.format(Locale.ENGLISH, "url-%s,%s", info.getStreamUrl(), info.getPlayMode()));
        FileLoger.Log(TAG, "stopplay excute");
    }

    /**
     * Reuses the entry for a known URL or adds a new one, then resets it for a fresh start. If
     * logged in it starts at once; otherwise it is marked waiting, e.g. an addStream before
     * onLoginChannel is started from that callback.
     */
    private void dealAddStreamMsg(StreamAdd msg) {
        String streamUrl = msg.getStreamUrl();
        StreamInfo info = null;
        if (playingStream.containsKey(msg.getStreamUrl())) {
            info = playingStream.get(streamUrl);
            info.setPlayMode(msg.getPlayMode());
        } else {
            info = new StreamInfo();
            playingStream.put(streamUrl, info);
        }

        if (info == null)
            return;

        info.setPlayMode(msg.getPlayMode());
        info.setStreamUrl(streamUrl);
        // Clearing isPlay lets startPlayInner run even for an entry that was already playing, so a
        // repeated addStream starts it again with the new mode.
        info.setPlay(false);
        info.setNeedPlay(true);
        if (zegoLogIn) {
            info.setWaitForPlay(false);
            startPlayInner(info);
        } else
            info.setWaitForPlay(true);
    }

    private void removeStreamInfoFromLocal(String streamUrl) {

        if (playingStream.containsKey(streamUrl)) {
            StreamInfo info = playingStream.get(streamUrl);
            String playMode = info.getPlayMode();
            info.setPlay(false);
            info.setNeedPlay(false);
            // Only modes "1" and "2" show their video in mVedioView, so only they hide it. The
            // entry is gone before the SDK's stop callback comes, so the platform flag and volume
            // polling are ended here, as that callback does for a known stream.
            if ("1".equals(playMode) || "2".equals(playMode)) {
                mVedioView.setVisibility(View.GONE);
                if ("1".equals(playMode) && notifyBack != null) {
                    teacherOnPlatForm(false);
                }
                stopUpdateTeacherVomume();
            }
            // The entry is removed last, after its mode was read to decide the view and platform
            // changes.
            playingStream.remove(streamUrl);
        }
    }

    /**
     * The first level is read and sent at once; later ones come from the one-second repost in
     * updateTeacherVolume().
     */
    private void startUpdateTeacherVomume() {
        isUpdateTeacherVolume = true;
        updateTeacherVolume();
        FileLoger.Log(TAG, "startUpdateTeacherVomume");
    }

    /**
     * Clearing the flag ends the loop at its next tick, and a level of 0 is sent at once so the
     * listener does not keep a stale value.
     */
    private void stopUpdateTeacherVomume() {
        isUpdateTeacherVolume = false;
        updateTeacherVolume(0);
        FileLoger.Log(TAG, "stopUpdateTeacherVomume");
    }

    //刷新音频
    private void updateTeacherVolume() {
        // Each tick reads the sound level of remote view Second, sends it through translateLevel
        // and reposts itself after 1000 ms on mVedioView; the loop ends when the flag is cleared
        // or mVedioView is null after uninit.
        if (mVedioView == null || !isUpdateTeacherVolume) return;
        float value = mZegoAVKit.getRemoteSoundLevel(ZegoAVKitCommon.ZegoRemoteViewIndex.Second);
        int level = translateLevel(value);
        updateTeacherVolume(level);
        mVedioView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTeacherVolume();
            }
        }, 1000);
    }

    private void updateTeacherVolume(int value) {
        if (notifyBack != null) notifyBack.onUpdateTeacherVolume(value);
    }

    private int translateLevel(float sound) {
        // The cast applies before %, so the floored value is reduced modulo 7: 3.6 gives
        // floor(2.6) = 2, and 9.5 gives floor(8.5) = 8, then 8 % 7 = 1.
        return (int) Math.floor(sound - 1) % 7;
    }

    private void updateStreamPlaymode(String streamurl, String mode) {
        // Guards calls made before init created the map; a URL not in the map is ignored.
        if (playingStream == null) return;
        if (playingStream.containsKey(streamurl)) {
            playingStream.get(streamurl).setPlayMode(mode);
        }
    }

    /**
     * 要播放的流信息
     */
    public static class StreamInfo {
        /**
         * Also the key of this entry in playingStream; dealAddStreamMsg sets both from the same
         * message.
         */
        private String streamUrl;
        /**
         * "1" and "2" play into the video view with volume polling; "3" plays into the hidden
         * view; other values start nothing.
         */
        private String playMode;
        /**
         * Reflects the SDK's view: set true by onPlaySucc and false by onPlayStop, and reset to
         * false when an addStream arrives.
         */
        private boolean isPlay;
        /**
         * 收到流地址时zegosdk尚未登录则为true,登录后开始播放
         */
        private boolean isWaitForPlay;
        /**
         * 是否需要播放流,收到addstream消息赋值为true,收到removestream赋值为false;
         */
        private boolean isNeedPlay;

        public String getStreamUrl() {
            return streamUrl;
        }

        public void setStreamUrl(String streamUrl) {
            this.streamUrl = streamUrl;
        }

        public String getPlayMode() {
            return playMode;
        }

        public void setPlayMode(String playMode) {
            this.playMode = playMode;
        }

        public boolean isPlay() {
            return isPlay;
        }

        public void setPlay(boolean play) {
            isPlay = play;
        }

        public boolean isWaitForPlay() {
            return isWaitForPlay;
        }

        public void setWaitForPlay(boolean waitForPlay) {
            isWaitForPlay = waitForPlay;
        }

        public boolean isNeedPlay() {
            return isNeedPlay;
        }

        public void setNeedPlay(boolean needPlay) {
            isNeedPlay = needPlay;
        }
    }
}
