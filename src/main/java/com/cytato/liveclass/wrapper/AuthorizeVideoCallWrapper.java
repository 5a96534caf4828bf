/*
 * Runs a student's two-way video call in a live class on top of the ZegoAVKit SDK. init sets up
 * the SDK, the video config and a sound-level callback. startVideoCall turns on camera and mic,
 * logs into the class channel, publishes the student's stream and plays the teacher and screen
 * streams whose ids were stored through putStreamId; stopVideoCall undoes this. The stream-id map
 * is the shared state: it is filled from outside and read when a call starts, when a stream change
 * is processed and when a stopped play is retried. Notices to the teacher (hand-up, stream added,
 * stream removed, reject) go over the message channel, and init must run before any call method
 * because it is the only place mZegoAvKit is assigned.
 */
package com.cytato.liveclass.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.cytato.liveclass.entity.HandupCmdMsg;
import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.liveclass.entity.RejectTalkMsg;
import com.cytato.liveclass.entity.RemoveStreamMsg;
import com.cytato.liveclass.entity.RoomLevelConfigInfo;
import com.cytato.liveclass.entity.StreamAdd;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.CloudConfigManager;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.MsgChannelManager;
import com.cytato.liveclass.manager.QualityStateManager;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.manager.ZegoApiManager;
import com.cytato.liveclass.ui.activity.ThreePartsClassRoomActivity;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.Json;
import com.cytato.liveclass.utils.ToastUtils;
import com.zego.zegoavkit2.AuxData;
import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.ZegoAVKitCommon;
import com.zego.zegoavkit2.ZegoAvConfig;
import com.zego.zegoavkit2.callback.ZegoLiveCallback;
import com.zego.zegoavkit2.entity.ZegoUser;
import com.zego.zegoavkit2.soundlevel.IZegoSoundLevelCallback;
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelInfo;
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelMonitor;

import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the orientation listener so that, while a call is active, the local stream can be
 * republished with a new app orientation.
 */
public class AuthorizeVideoCallWrapper implements ThreePartsClassRoomActivity.ScreenOrientationEventListener {

    private static final String TAG = "videoCall";

    private TextureView mScreenViewRemote;//老师或者学生屏幕流
    private TextureView mTeacherRemote;//老师视频流
    private TextureView mSurfaceViewLocal;//本地视频流
    private ZegoAVKit mZegoAvKit;
    /**
     * Set to true by the SDK's onLoginChannel callback registered in prePareLocalVideo.
     */
    private boolean isLoginChannel = false;
    /**
     * Keyed by TEACHER_STREAM and SCREEN_STREAM; a missing or empty value means that slot is not
     * played. Values are looked up again at use time, so later putStreamId calls affect delayed
     * retries.
     */
    private HashMap<String,String> mStreamIdMap = new HashMap<>();
    /**
     * True from a successful startVideoCall until stopVideoCall; orientationChanged and unInit
     * check it before touching the publish state.
     */
    private boolean isVideoCallStatus = false;
    private Context mContext;

    public static final String TEACHER_STREAM = "teacherStreamUrl";//老师流地址的key
    public static final String SCREEN_STREAM = "screenStreamUrl";//老师或者学生屏幕流key
    public static final String MAIN_STREAM = "streamUrl";



    /**
     * Order matters: initZegoSdk must initialise the SDK before getZegoAVKit fetches the kit
     * instance configured below. Capture and encode are both fixed at 640x480.
     */
    public void init(TextureView screenViewRemote, TextureView onlyVideoViewRemote, TextureView surfaceViewLocal, Context context){
        mScreenViewRemote = screenViewRemote;
        mTeacherRemote = onlyVideoViewRemote;
        mSurfaceViewLocal = surfaceViewLocal;
        mContext = context;
        initZegoSdk(context);

        mZegoAvKit = ZegoApiManager.getInstance().getZegoAVKit();
        ZegoAvConfig configs = new ZegoAvConfig();
        configs.setVideoCaptureResolution(640, 480);
        configs.setVideoEncodeResolution(640, 480);
        mZegoAvKit.setAVConfig(configs);
        mZegoAvKit.setLatencyMode(ZegoAVKitCommon.ZegoLatencyMode.Low3);
        // Remote slot First (screen view) is muted and slot Second (teacher view) plays at 100.
        // When the teacher stream also fills the screen slot, its sound is heard only from the
        // teacher slot.
        mZegoAvKit.setPlayVolume(0, ZegoAVKitCommon.ZegoRemoteViewIndex.First);
        mZegoAvKit.setPlayVolume(100, ZegoAVKitCommon.ZegoRemoteViewIndex.Second);

        ZegoSoundLevelMonitor.getInstance().setCycle(1000);
        // Updates reach the UI listener only when one has been set through setSoundLeveListener;
        // otherwise they are dropped.
        ZegoSoundLevelMonitor.getInstance().setCallback(new IZegoSoundLevelCallback() {
            @Override
            public void onSoundLevelUpdate(ZegoSoundLevelInfo[] zegoSoundLevelInfos) {
                if(zegoSoundLevelInfos!=null && zegoSoundLevelInfos.length>0){
                    if(mSoundLeveListener != null){
                        // Only the first entry of the array is used, mapped to a 0..4 scale by
                        // translateLevel.
                        int level = translateLevel(zegoSoundLevelInfos[0].soundLevel);
                        mSoundLeveListener.onSoundLevelUpdate(level);
                    }
                }
            }

            @Override
            public void onCaptureSoundLevelUpdate(ZegoSoundLevelInfo zegoSoundLevelInfo) {
                if(zegoSoundLevelInfo!=null){
                    if(mSoundLeveListener != null){
                        int level = translateLevel(zegoSoundLevelInfo.soundLevel);
                        mSoundLeveListener.onCaptureSoundLevelUpdate(level);
                    }
                }
            }
        });
    }


    /**
     * Builds a "userState" command with cmd "handup" and result 1 for raised or 0 for lowered, and
     * sends it directly to the teacher's id. Class info must already be loaded, or the getters
     * throw. A failed send is only logged, never retried.
     */
    public void sendHandUpMsg(boolean isHandUp) {
        HandupCmdMsg msg = new HandupCmdMsg();
        msg.setApi("userState");
        msg.setVersion("1.0");

        WCRClassJoinInfo weClassInfo = LiveClassManager.getInstance().getClassInfo();
        msg.setActorId(weClassInfo.getUser().getUserId());

        HandupCmdMsg.Status status = new HandupCmdMsg.Status();
        status.setCmd("handup");
        status.setNeedAck("0");

        if(isHandUp){
            status.setResult(1);
        }else {
            status.setResult(0);
        }

        msg.setStates(status);

        String text = Json.get().toJson(msg);

        String teacherID = LiveClassManager.getInstance().getClassInfo().getClassInfo().getTeacherID();
        Log.d("sendHandUpMsg", text);
        MsgChannelManager.getInstance().sendDirectionalMsg(text, teacherID, new MsgChannelManager.SendListener() {
            @Override
            public void OnResponse(MsgResultBase resultBase) {
                Log.d(TAG,"isSucc:"+resultBase.isSuccess());
                if(!resultBase.isSuccess()){
                    FileLoger.Log("error","send hand up msg failed");
                }
            }
        });
    }

    /**
     * Prefers the cloud room config. The app id string is parsed to a long, and any parse failure
     * (for example "abc") becomes 0. The key is Base64-decoded, and a decode failure shows a toast
     * and leaves an empty array. The SDK is initialised with these values only when the id is
     * non-zero and the decoded key has at least one byte; every other case falls through to the
     * default initSDK.
     */
    private void initZegoSdk(Context context) {
        RoomLevelConfigInfo info = CloudConfigManager.getInstance().getRoomLevelConfig();
        boolean isConfigFromCloud = false;
        if (info != null) {
            String sdkAppIdStr= CloudConfigManager.getInstance().getRoomLevelConfig().getData().getLianMaiStreamSdkAppId();
            String sdkSingKeyStr= CloudConfigManager.getInstance().getRoomLevelConfig().getData().getLianMaiStreamSdkSingKey();
            long sdkAppId;
            try {
                sdkAppId = Long.valueOf(sdkAppIdStr);
            } catch (Exception e) {
                e.printStackTrace();
                sdkAppId = 0L;
            }

            if(sdkAppId != 0 && !TextUtils.isEmpty(sdkSingKeyStr)){
                byte[] sdkSingKey = new byte[0];
                try {
                    sdkSingKey = Base64.decode(sdkSingKeyStr.getBytes(), Base64.DEFAULT);
                } catch (Exception e) {
                    ToastUtils.show(context, e.getMessage());
                    e.printStackTrace();
                }
                if (sdkSingKey.length > 0) {
                    ZegoApiManager.getInstance().initSDK(context, sdkAppId, 0, sdkSingKey);
                    isConfigFromCloud = true;
                }
            }
        }

        if (!isConfigFromCloud) {
            ZegoApiManager.getInstance().initSDK(context);
        }

    }

    /**
     * Returns false as soon as the camera or mic cannot be enabled, before any callback, login or
     * publish happens. After that it always returns true: login and publish are started without
     * waiting for their callbacks, and their results arrive later through the callback set here.
     */
    private boolean prePareLocalVideo() {
        if(!mZegoAvKit.enableCamera(true)){
            return false;
        }

        if(!mZegoAvKit.enableMic(true)){
            return false;
        }

        mZegoAvKit.enableAECWhenHeadsetDetected(true);

        mZegoAvKit.setFrontCam(true);

        // Registered anew on every call start, replacing whatever callback the kit held before.
        mZegoAvKit.setZegoLiveCallback(new ZegoLiveCallback() {
            @Override
            public void onLoginChannel(String channelId, int retCode) {
                isLoginChannel = true;
                Log.e(TAG, "onLoginChannel s:" +channelId + " i:"+retCode);
            }

            @Override
            public void onPublishSucc(String streamId, String channelID, HashMap<String, Object> hashMap) {
                Log.e(TAG," onPublishSucc s:" +streamId + " s1:"+channelID);
                // The teacher is told about the student's stream only once the SDK reports it
                // published, so the notice never names a stream that is not yet live.
                sendStartVideoCallMsg();
                ReportManager.reportStartPublish(streamId);
            }

            @Override
            public void onPublishStop(int stateCode, String streamId, String channelID) {
                FileLoger.Log(TAG,"onPublishStop s:" +streamId + " s1:"+channelID);
                ReportManager.reportStopPublish(streamId);
            }

            @Override
            public void onPlaySucc(String streamId, String channelID) {
                FileLoger.Log(TAG,"onPlaySucc s:" +streamId + " s1:"+channelID);
            }

            @Override
            public void onPlayStop(int ret, final String streamID, final String channelID) {
                FileLoger.Log(TAG,"onPlayStop s:" +streamID + " s1:"+channelID + " retCode:"+ret);
                // Stops with codes 1 and 3 are left alone; any other code schedules a replay after
                // 3000 ms. The runnable re-reads the map, so a stream that was removed or replaced
                // in the meantime is not replayed. Example: the teacher stream "t" was playing in
                // both slots with no screen stream; the retry finds "t" under TEACHER_STREAM only,
                // so it is replayed in the teacher slot.
                if(ret != 1 && ret != 3){
                    // Posting through the local view runs the retry on that view's UI thread.
                    mSurfaceViewLocal.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String teacherStreamUrl = mStreamIdMap.get(TEACHER_STREAM);
                            if (!TextUtils.isEmpty(teacherStreamUrl) && teacherStreamUrl.equals(streamID)){
                                playTeacherVideo(teacherStreamUrl);
                            }
                            String screenStreamUrl = mStreamIdMap.get(SCREEN_STREAM);
                            if (!TextUtils.isEmpty(screenStreamUrl) && screenStreamUrl.equals(streamID)){
                                playScreenVideo(screenStreamUrl);
                            }
                        }
                    },3000);
                }
            }

            @Override
            public void onPlayQualityUpdate(final String streamId, final ZegoAVKitCommon.StreamQuality streamQuality) {
                // Each downstream sample is recorded per stream id. Null quality reports are
                // ignored.
                if(streamQuality != null){
                    QualityStateManager.getInstance().addDownStreamQualityValue(streamId, streamQuality.quality);
                    QualityStateManager.getInstance().addDownPlayVedioFPSValue(streamId, streamQuality.videoFPS);
                    QualityStateManager.getInstance().addDownPlayVedioBitrateValue(streamId, streamQuality.videoBitrate);
                    QualityStateManager.getInstance().addDownPktLostRateValue(streamId, streamQuality.pktLostRate);
                    QualityStateManager.getInstance().addDownRttDelayValue(streamId, streamQuality.rtt);

                    String downPlayLog = String.format(Locale.ENGLISH,"onPlayQualityUpdate:%s,%d,%.1f,%.1f",
                            streamId,streamQuality.quality,streamQuality.videoFPS,streamQuality.videoBitrate);
                }


            }

            @Override
            public void onPublishQualityUpdate(final String streamId, final ZegoAVKitCommon.StreamQuality streamQuality) {
                // Same recording as for playback, but into the upstream counters for the student's
                // own published stream.
                if(streamQuality != null){
                    QualityStateManager.getInstance().addUpStreamQualityValue(streamId, streamQuality.quality);
                    QualityStateManager.getInstance().addUpPlayVedioFPSValue(streamId, streamQuality.videoFPS);
                    QualityStateManager.getInstance().addUpPlayVedioBitrateValue(streamId, streamQuality.videoBitrate);
                    QualityStateManager.getInstance().addUpPktLostRateValue(streamId, streamQuality.pktLostRate);
                    QualityStateManager.getInstance().addUpRttDelayValue(streamId, streamQuality.rtt);

                    String upPublishLog = String.format(Locale.ENGLISH,"onPlayQualityUpdate:%s,%d,%.1f,%.1f",
                            streamId,streamQuality.quality,streamQuality.videoFPS,streamQuality.videoBitrate);
                }


            }

            // These remaining callbacks are required by the interface and do nothing here;
            // onAuxCallback returns null.
            @Override
            public void onVideoSizeChanged(String streamId, int width, int height) {

            }

            @Override
            public void onCaptureVideoSize(int width, int height) {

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
            public AuxData onAuxCallback(int dataLength) {
                return null;
            }

        });

        // Logs in with the student's user id and name into the channel named by the class id;
        // class info must be loaded.
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        WCRClassJoinInfo.User user = classInfo.getUser();
        ZegoUser student = new ZegoUser(user.getUserId(), user.getUserName());//返回学生信息
        String classID = classInfo.getClassInfo().getClassID();
        mZegoAvKit.loginChannel(student,classID);

        mZegoAvKit.setLocalView(mSurfaceViewLocal);
        mZegoAvKit.setLocalViewMode(ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill);
        //后续根据横竖屏修改方向
        mZegoAvKit.setAppOrientation(1);
        mZegoAvKit.enableBeautifying(2);
        mZegoAvKit.startPreview();

        //推流
        String strPublishChannel = mapStudentPublishStreamUrl();
        mZegoAvKit.enableAECWhenHeadsetDetected(true);
        // The stream id is the same one later sent to the teacher in the start and stop notices,
        // so all three must keep using mapStudentPublishStreamUrl.
        mZegoAvKit.startPublish(student.getUserId(),strPublishChannel);

        return true;
    }

    /**
     * Binds the screen view to slot First, which init muted, and makes it visible before playing.
     */
    private void playScreenVideo(String streamUrl){
        mScreenViewRemote.setVisibility(View.VISIBLE);
        mZegoAvKit.setRemoteView(ZegoAVKitCommon.ZegoRemoteViewIndex.First,mScreenViewRemote);
        mZegoAvKit.setRemoteViewMode(ZegoAVKitCommon.ZegoRemoteViewIndex.First,ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill);
        mZegoAvKit.startPlayStream(streamUrl, ZegoAVKitCommon.ZegoRemoteViewIndex.First);
    }

    /**
     * Binds the teacher view to slot Second, the slot that init set to full volume.
     */
    private void playTeacherVideo(String streamUrl){
        mTeacherRemote.setVisibility(View.VISIBLE);
        mZegoAvKit.setRemoteView(ZegoAVKitCommon.ZegoRemoteViewIndex.Second,mTeacherRemote);
        mZegoAvKit.setRemoteViewMode(ZegoAVKitCommon.ZegoRemoteViewIndex.Second,ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill);
        mZegoAvKit.startPlayStream(streamUrl, ZegoAVKitCommon.ZegoRemoteViewIndex.Second);
    }

    /**
     * Besides stopping publish and preview, this unbinds both remote slots and logs out of the
     * channel, so a new call must log in again, which prePareLocalVideo does.
     */
    private void stopPublish(){
        mZegoAvKit.stopPublish();
        mZegoAvKit.stopPreview();
        mZegoAvKit.setRemoteView(ZegoAVKitCommon.ZegoRemoteViewIndex.First,null);
        mZegoAvKit.setRemoteView(ZegoAVKitCommon.ZegoRemoteViewIndex.Second,null);
        mZegoAvKit.logoutChannel();
    }

    private void stopPlayRemoteVideo(String streamUrl) {
        mZegoAvKit.stopPlayStream(streamUrl);
    }

    /**
     * The stop notice goes to the teacher first, before the local stream actually stops. The
     * stream-id map is not cleared, so a later startVideoCall replays the same ids.
     */
    public void stopVideoCall(){
        sendStopTalkMsg();

        String streamurl = mStreamIdMap.get(TEACHER_STREAM);
        String screenUrl = mStreamIdMap.get(SCREEN_STREAM);
        if (!TextUtils.isEmpty(streamurl)){
            stopPlayRemoteVideo(streamurl);
        }
        if (!TextUtils.isEmpty(screenUrl)){
            stopPlayRemoteVideo(screenUrl);
        }

        mScreenViewRemote.setVisibility(View.GONE);
        mTeacherRemote.setVisibility(View.GONE);
        stopPublish();
        ZegoSoundLevelMonitor.getInstance().stop();
        isVideoCallStatus = false;
    }

    /**
     * On camera or mic failure this returns false and leaves isVideoCallStatus unchanged.
     * Otherwise the teacher stream goes to slot Second, and the screen slot gets the screen stream
     * or, if there is none, the teacher stream. Example: teacher "t" and no screen id play "t" in
     * both slots, with sound only from slot Second.
     */
    public boolean startVideoCall(){
        if (!prePareLocalVideo()){
            return false;
        }

        String streamTeacher = mStreamIdMap.get(TEACHER_STREAM);
        String streamScreen = mStreamIdMap.get(SCREEN_STREAM);
        if (!TextUtils.isEmpty(streamTeacher)){
            playTeacherVideo(streamTeacher);
        }

        if (!TextUtils.isEmpty(streamScreen)){
            playScreenVideo(streamScreen);
        }else{
            //只播老师流
            if(!TextUtils.isEmpty(streamTeacher)){
                playScreenVideo(streamTeacher);
            }
        }

        ZegoSoundLevelMonitor.getInstance().start();
        isVideoCallStatus = true;

        return true;
    }

    /**
     * Tells the teacher the student declined, naming the student's id and name. The result is only
     * logged.
     */
    public void sendRejectTalkMsg() {
        RejectTalkMsg msg = new RejectTalkMsg();
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        String uid = classInfo.getUser().getUserId();
        String uname = classInfo.getUser().getUserName();
        String teacherID = classInfo.getClassInfo().getTeacherID();
        msg.setActorId(uid);
        msg.setActorName(uname);

        String text = Json.get().toJson(msg);
        Log.e(TAG,"sendRejectTalkMsg:teacherID:"+teacherID + " "+text);
        FileLoger.Log(TAG,"sendRejectTalkMsg:teacherID:"+teacherID + " "+text);
        MsgChannelManager.getInstance().sendDirectionalMsg(text, teacherID, new MsgChannelManager.SendListener() {
            @Override
            public void OnResponse(MsgResultBase resultBase) {
                Log.e(TAG,"sendRejectTalkMsg: isSuccess:"+resultBase.isSuccess() + " errorMsg:"+resultBase.getErrorMsg());
                FileLoger.Log(TAG,"sendRejectTalkMsg: isSuccess:"+resultBase.isSuccess() + " errorMsg:"+resultBase.getErrorMsg());
            }
        });
    }

    /**
     * Carries the student's published stream id so the teacher side can tell which stream to drop.
     * The result is only logged.
     */
    public void sendStopTalkMsg() {
        RemoveStreamMsg msg = new RemoveStreamMsg();
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        String uid = classInfo.getUser().getUserId();
        String teacherID = classInfo.getClassInfo().getTeacherID();
        msg.setActorId(uid);
        msg.setStreamUrl(mapStudentPublishStreamUrl());

        String text = Json.get().toJson(msg);
        Log.e(TAG,"sendStopTalkMsg:teacherID:"+teacherID + " "+text);
        FileLoger.Log(TAG,"sendStopTalkMsg:teacherID:"+teacherID + " "+text);
        MsgChannelManager.getInstance().sendDirectionalMsg(text, teacherID, new MsgChannelManager.SendListener() {
            @Override
            public void OnResponse(MsgResultBase resultBase) {
                Log.e(TAG,"sendStopTalkMsg: isSuccess:"+resultBase.isSuccess() + " errorMsg:"+resultBase.getErrorMsg());
                FileLoger.Log(TAG,"sendStopTalkMsg: isSuccess:"+resultBase.isSuccess() + " errorMsg:"+resultBase.getErrorMsg());
            }
        });
    }

    /**
     * Announces the student's stream to the teacher with the class id as room id and fixed values
     * for stream type, play mode, actor type and app id. It is sent from onPublishSucc only.
     */
    private void sendStartVideoCallMsg(){
        StreamAdd msg = new StreamAdd();
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        String roomId = classInfo.getClassInfo().getClassID();
        String teacherID = classInfo.getClassInfo().getTeacherID();
        String uid = classInfo.getUser().getUserId();
        String uname = classInfo.getUser().getUserName();
        msg.setRoomId(roomId);
        msg.setActorId(uid);
        msg.setStreamUrl(mapStudentPublishStreamUrl());
        msg.setStreamType("3");
        msg.setPlayMode("2");
        msg.setActorType("student");
        msg.setActorName(uname);
        msg.setStreamType("3");
        msg.setAppId("0");

        String text = Json.get().toJson(msg);
        Log.e(TAG,"sendStartVideoCallMsg:teacherID:"+teacherID + " "+text);
        FileLoger.Log(TAG,"sendStartVideoCallMsg:teacherID:"+teacherID + " "+text);
        MsgChannelManager.getInstance().sendDirectionalMsg(text, teacherID, new MsgChannelManager.SendListener() {
            @Override
            public void OnResponse(MsgResultBase resultBase) {
                Log.e(TAG,"sendStartVideoCallMsg: isSuccess:"+resultBase.isSuccess() + " errorMsg:"+resultBase.getErrorMsg());
                FileLoger.Log(TAG,"sendStartVideoCallMsg: isSuccess:"+resultBase.isSuccess() + " errorMsg:"+resultBase.getErrorMsg());
            }
        });
    }

    /**
     * The stream ids are read once into finals, so the delayed replay uses these values even if
     * the map changes during the 200 ms. With no screen stream, the platform listener gets true
     * only when a teacher stream exists, and the screen slot then plays the teacher stream, as in
     * startVideoCall. With a screen stream it always gets false, and both slots are stopped and
     * then replayed.
     */
    public void processAddStreamChanged() {
        final String streamTeacher = mStreamIdMap.get(TEACHER_STREAM);
        final String streamScreen = mStreamIdMap.get(SCREEN_STREAM);
        if(TextUtils.isEmpty(streamScreen)){
            if(!TextUtils.isEmpty(streamTeacher) && mTeacherIsPlatformListener!= null){
                mTeacherIsPlatformListener.isTeacherOnPlatform(true);
            }
            //屏幕流已没有，屏幕位改播老师流（取代其中旧的屏幕流）
            if(!TextUtils.isEmpty(streamTeacher)){
                playScreenVideo(streamTeacher);
            }
        }else{
            if(mTeacherIsPlatformListener != null){
                mTeacherIsPlatformListener.isTeacherOnPlatform(false);
            }
            // Both stored streams are stopped before the delayed replay rebinds them to their
            // slots.
            stopPlayRemoteVideo(streamTeacher);
            stopPlayRemoteVideo(streamScreen);

            mSurfaceViewLocal.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playTeacherVideo(streamTeacher);
                    playScreenVideo(streamScreen);
                }
            },200);
        }
    }


    /**
     * Static and built only from class info. Example: class "c1" and user "u9" give "_c1_u9_1".
     * Every publish, start notice and stop notice uses this value.
     */
    public static String mapStudentPublishStreamUrl(){
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        String classId = classInfo.getClassInfo().getClassID();
        String studentId = classInfo.getUser().getUserId();
        return "_" + classId + "_" + studentId + "_" + 1;
    }

    /**
     * May stay null; the sound callback set in init checks for null before each update.
     */
    private SoundLevelListener mSoundLeveListener;
    public void setSoundLeveListener(SoundLevelListener listener){
        mSoundLeveListener = listener;
    }

    public interface SoundLevelListener {
        void onSoundLevelUpdate(int level);
        void onCaptureSoundLevelUpdate(int level);
    }

    /**
     * Called only from processAddStreamChanged; it may stay null, and each call site checks for
     * that.
     */
    private TeacherIsPlatform mTeacherIsPlatformListener;
    public void setTeacherIsPlatformListener(TeacherIsPlatform listener){
        mTeacherIsPlatformListener = listener;
    }

    public interface TeacherIsPlatform{
        void isTeacherOnPlatform(boolean isPlatform);
    }

    public boolean isVideoCallStatus() {
        return isVideoCallStatus;
    }

    /**
     * Overwrites any earlier id under the same key. A new id is not played until startVideoCall,
     * processAddStreamChanged or a play-stop retry reads it.
     */
    public void putStreamId(String key, String streamId){
        mStreamIdMap.put(key, streamId);
    }

    public String getStreamId(String key){
        return mStreamIdMap.get(key);
    }

    /**
     * After clearing, pending play-stop retries find nothing to replay, and stopVideoCall has no
     * stream ids left to stop.
     */
    public void clearAllStreamID(){
        if (mStreamIdMap != null){
            mStreamIdMap.clear();
        }
    }

    /**
     * Ends an active call first so publish and play are stopped while the SDK still exists, then
     * detaches the sound callback and releases the SDK. init must run again before another call.
     */
    public void unInit(){
        if (isVideoCallStatus){
            stopVideoCall();
        }
        ZegoSoundLevelMonitor.getInstance().setCallback(null);
        ZegoApiManager.getInstance().releaseSDK();
    }

    /**
     * Acts only during a call. It restarts preview and publish under the same stream id without
     * logging out of the channel. A rotation of 90 sets orientation 3 and 270 sets 1; other values
     * keep the previous orientation but still restart publishing.
     */
    @Override
    public void orientationChanged(int newRotation) {
        if(isVideoCallStatus){
            WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
            WCRClassJoinInfo.User user = classInfo.getUser();
            ZegoUser student = new ZegoUser(user.getUserId(), user.getUserName());//返回学生信息
            mZegoAvKit.stopPublish();
            mZegoAvKit.stopPreview();
            if(newRotation==90){
                mZegoAvKit.setAppOrientation(3);
            } else if(newRotation == 270 ){
                mZegoAvKit.setAppOrientation(1);
            }
            //推流
            String strPublishChannel = mapStudentPublishStreamUrl();
            mZegoAvKit.startPreview();
            mZegoAvKit.startPublish(student.getUserId(),strPublishChannel);
        }

    }

    /**
     * Maps a raw level to 0..4: below 5 gives 0, below 10 gives 1, below 40 gives 2, below 70
     * gives 3, and anything else gives 4. For example, 25.0 gives 2 and exactly 70 gives 4. A NaN
     * fails every comparison and also gives 4.
     */
    private int translateLevel(float soundLevel) {
        if (soundLevel < 5) {
            return 0;
        }
        if (soundLevel < 10) {
            return 1;
        }
        if (soundLevel < 40) {
            return 2;
        }
        if (soundLevel < 70) {
            return 3;
        }
        return 4;
    }
}
