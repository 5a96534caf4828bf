/*
 * Wraps an Agora RtcEngine as an IMediaPlayer for a class room. The constructor first attaches a
 * remote render view to playerLayout. It then creates and configures the engine, renders the local
 * camera into recorderLayout and starts joining the class channel. Callbacks in mRtcEventHandler
 * set isLoginChannel on join, bind the teacher's view when a play request was deferred, and post
 * playback, publish and sound-level events through UITools.runOnUiThread. They also feed network
 * and video statistics to QualityStateManager under the student and teacher stream ids. play
 * records url-to-uid pairs that the per-stream mute methods resolve later, and destroy leaves the
 * channel and releases the engine.
 */
package com.cytato.livecore.wrapper;

import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.orhanobut.logger.Logger;
import com.cytato.livecore.context.WCRSDKContext;
import com.cytato.liveclass.entity.RoomLevelConfigInfo;
import com.cytato.livecore.manager.QualityStateManager;
import com.cytato.livecore.manager.ReportManager;
import com.cytato.livecore.utils.UITools;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.Map;

class AgoraMediaPlayer<T> implements IMediaPlayer {

  private final WCRSDKContext wcrsdkContext;
  private final RoomLevelConfigInfo roomLevelConfigInfo;
  private RtcEngine mRtcEngine;
  private FrameLayout recorderLayout;
  private FrameLayout playerLayout;
  /**
   * Filled only by play, and a url played twice keeps its last uid; urls missing from it make the
   * mute-by-url methods return -2.
   */
  private Map<String, String> urlToUidMap = new HashMap<String, String>();
  private final SurfaceView surfaceView;
  private final IMediaCallback callback;
  /**
   * Set by play while the join has not yet succeeded, and cleared once onFirstRemoteVideoDecoded
   * has bound the teacher's view.
   */
  boolean streamCached;
  /**
   * Volatile because it is written from the engine event handler in onJoinChannelSuccess and read
   * by play on the caller's thread.
   */
  private volatile boolean isLoginChannel;
  private String teacherStreamId ="";
  private String studentStreamId = "";
  private MediaFactory.SoundLevelListener mSoundLeveListener;

  public AgoraMediaPlayer(WCRSDKContext wcrsdkContext, FrameLayout recorderLayout, FrameLayout playerLayout, IMediaCallback callback) {
    this.callback = callback;
    this.wcrsdkContext = wcrsdkContext;
    this.recorderLayout = recorderLayout;
    this.playerLayout = playerLayout;

    roomLevelConfigInfo = wcrsdkContext.getRoomLevelConfigInfo();

    // This single view is the only place this class renders remote video; setupRemoteVideo binds
    // it to whichever uid it is given.
    surfaceView = RtcEngine.CreateRendererView(wcrsdkContext.getContext());
    surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    playerLayout.addView(surfaceView);
    // initialize rtc engine
    initializeAgoraEngine();
    // These calls all use mRtcEngine, so the engine must be created first; an init failure throws
    // out of the constructor instead. joinChannel only starts the join, and success arrives later
    // in onJoinChannelSuccess.
    setupVideoProfile();
    setupLocalVideo();
    joinChannel();
    ReportManager.reportAvJoinRet("av_join");
    // The stream ids are built after the join has started, so engine callbacks that run before
    // this point see their empty initial values.
    teacherStreamId = mapTeacherPublishStreamUrl();
    studentStreamId = mapStudentPublishStreamUrl();
  }
  @Override
  public void setSoundLeveListener(MediaFactory.SoundLevelListener listener) {
    mSoundLeveListener = listener;
  }

  @Override public MediaFactory.MediaType MEDIA_TYPE() {
    return MediaFactory.MediaType.AGORA;
  }

  /**
   * uid must be the remote uid as a decimal string; the mute methods look it up by url.
   * Before the join succeeds, the view binding is deferred through streamCached and done in
   * onFirstRemoteVideoDecoded. Whatever the url, the view is bound to the teacher ID.
   */
  @Override public void play(String url, View view, String uid, boolean hasAudio, boolean hasVideo) {
    urlToUidMap.put(url, uid);

    if (isLoginChannel) {
      // The teacher ID must parse as an int or Integer.valueOf throws NumberFormatException.
      // QualityStateManager learns the stream ids only on this path, not on the deferred one.
      setupRemoteVideo(Integer.valueOf(wcrsdkContext.getJoinRoomInfo().getClassInfo().getTeacherID()));
      QualityStateManager.getInstance()
          .setTeacherStreamId(teacherStreamId);
      QualityStateManager.getInstance()
          .setStudentStreamId(studentStreamId);
    } else {
      streamCached = true;
    }
  }


  @Override public void stop() {
    Log.d("TAG", "stop: ");
  }

  /**
   * The channel is left through mRtcEngine before the static RtcEngine.destroy releases the
   * engine.
   */
  @Override public void destroy() {
    urlToUidMap.clear();
    stop();
    logoutChannel();
    RtcEngine.destroy();
  }

  @Override public void logoutChannel() {
    mRtcEngine.leaveChannel();
  }

  @Override public void enableAudio() {

  }

  @Override public void disableAudio() {

  }

  /**
   * The engine returns 0 on success; these boolean wrappers turn that into true and any error code
   * into false.
   */
  @Override public boolean muteLocalAudioStream(boolean mute) {
    return mRtcEngine.muteLocalAudioStream(mute) == 0;
  }

  @Override public boolean muteAllRemoteAudioStreams(boolean mute) {

    return mRtcEngine.muteAllRemoteAudioStreams(mute) == 0;
  }

  /**
   * An unknown url makes get return null, and parseInt(null) throws NumberFormatException. That
   * case and a non-numeric uid are both printed and return -2, the engine's invalid argument.
   */
  @Override public int muteRemoteAudioStream(String url, boolean mute) {
    try {
      return mRtcEngine.muteRemoteAudioStream(Integer.parseInt(urlToUidMap.get(url)), mute);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return -2;
  }

  @Override public void enableVideo() {

  }

  @Override public void disableVideo() {

  }

  @Override public boolean muteLocalVideoStream(boolean mute) {
    return mRtcEngine.muteLocalVideoStream(mute) == 0;
  }

  @Override public boolean muteAllRemoteVideoStreams(boolean mute) {
    return mRtcEngine.muteAllRemoteVideoStreams(mute) == 0;
  }

  /**
   * Uses the same lookup as muteRemoteAudioStream, so an unknown url or a non-numeric uid returns
   * -2.
   */
  @Override public int muteRemoteVideoStream(String url, boolean mute) {
    try {
      return mRtcEngine.muteRemoteVideoStream(Integer.parseInt(urlToUidMap.get(url)), mute);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return -2;
  }

  @Override public void onLoginChannel() {

  }

  private void initializeAgoraEngine() {
    try {
      // Needs the app id from the room config. Any failure is logged and rethrown unchecked, so
      // the constructor and createMediaPlayer fail rather than return a player without an engine.
      mRtcEngine = RtcEngine.create(wcrsdkContext.getContext(), wcrsdkContext.getRoomLevelConfigInfo().getData().getStreamSdkAppId(), mRtcEventHandler);
      // set interval time for volume calculation
      mRtcEngine.enableAudioVolumeIndication(1000, 10);
      mRtcEngine.setDefaultAudioRoutetoSpeakerphone(true);
      mRtcEngine.setLocalVideoMirrorMode(2);
    } catch (Exception e) {
      Logger.e(Log.getStackTraceString(e));
      throw new RuntimeException(
          "NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
    }
  }

  private void setChannelProfile(int profile) {
    mRtcEngine.setChannelProfile(profile);
  }

  private void setupVideoProfile() {
    // The resolution arrives as width*height: "640*480" splits into width 640 and height 480, and
    // the asterisk is escaped because split takes a regex. A missing asterisk or a non-numeric
    // part throws out of the constructor.
    String[] split = roomLevelConfigInfo.getData().getPreviewResolution().split("\\*");
    int captureBitrate = Integer.parseInt(roomLevelConfigInfo.getData().getCaptureBitrate());
    roomLevelConfigInfo.getData().getCaptureFps();

    mRtcEngine.setAudioProfile(5, 3);
    // The frame rate is fixed at 15 fps, while the bitrate comes from the config string parsed
    // above.
    mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
        Integer.parseInt(split[0]), Integer.parseInt(split[1]), VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
        captureBitrate, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
    mRtcEngine.enableVideo();
  }

  private void setupLocalVideo() {
    // The local preview gets its own view in recorderLayout, and setZOrderMediaOverlay lets it
    // draw above other surface views in the window.
    SurfaceView surface = RtcEngine.CreateRendererView(wcrsdkContext.getContext());
    surface.setZOrderMediaOverlay(true);
    surface.setLayoutParams(
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    recorderLayout.addView(surface);
    mRtcEngine.setupLocalVideo(
        new VideoCanvas(surface, 3, 0));
    mRtcEngine.setLocalRenderMode(1);
  }

  private void joinChannel() {
    String classID = wcrsdkContext.getJoinRoomInfo().getClassInfo().getClassID();
    // The channel name is the class id. The user id must parse as an int because the engine joins
    // with a numeric uid.
    int currentUid = Integer.valueOf(wcrsdkContext.getJoinRoomInfo().getUser().getUserId());
    final int joinChannel = mRtcEngine.joinChannel(null, classID, "Extra Optional Data", currentUid);
    mRtcEngine.setEnableSpeakerphone(true);

    // The join's return code is only logged, so a non-zero code raises no error here.
    Log.d("joinChannel", "========>>"+joinChannel);
  }

  private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

    // On the main thread, if play came before the join finished, the teacher's view is bound now,
    // whatever uid was decoded first.
    @Override public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, final int elapsed) {
      UITools.runOnUiThread(new Runnable() {
        @Override public void run() {
          Log.e("onFirstRemote", "uid:"+uid);
          int teacherID = Integer.valueOf(wcrsdkContext.getJoinRoomInfo().getClassInfo().getTeacherID());
          if (streamCached) {
            setupRemoteVideo(teacherID);
            streamCached = false;
          }

        }
      });
    }

    @Override
    public void onAudioRouteChanged(int routing) {
      super.onAudioRouteChanged(routing);
    }

    @Override
    public void onFirstRemoteVideoFrame(final int uid, int width, int height, int elapsed) {
      super.onFirstRemoteVideoFrame(uid, width, height, elapsed);
      UITools.runOnUiThread(new Runnable() {
        @Override public void run() {
          // Reports playback success with the remote uid as a decimal string, the same form that
          // play receives.
          callback.onPlaySucc(String.valueOf(uid));
        }
      });
    }


    @Override
    public void onAudioVolumeIndication(final AudioVolumeInfo[] speakers, int totalVolume) {
      super.onAudioVolumeIndication(speakers, totalVolume);
      UITools.runOnUiThread(new Runnable() {
        @Override public void run() {
          // Only a single-entry report is used. In that case uid 0 is the local mic and anything
          // else is remote. Without a listener the report is dropped.
          if (mSoundLeveListener != null && speakers != null && speakers.length > 0 && (speakers.length == 1)){
            final int uid = speakers[0].uid;
            final int volumeInDb = speakers[0].volume;
            // uid 0 is the local user
            if (uid == 0){
              // For example, a volume of 50 maps to level 2 through translateLevel.
              int translateLevel = translateLevel(volumeInDb);
              mSoundLeveListener.onCaptureSoundLevelUpdate(translateLevel);

            }else {
              int translateLevel = translateLevel(volumeInDb);
              mSoundLeveListener.onSoundLevelUpdate(translateLevel);
            }
          }
        }
      });

    }

    @Override public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
      super.onJoinChannelSuccess(channel, uid, elapsed);

      // From this point play binds the view at once; calls before it set streamCached instead.
      isLoginChannel = true;
      // 登录成功
      ReportManager.reportAvJoinRet("av_join_ret");
    }

    @Override public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
      super.onFirstLocalVideoFrame(width, height, elapsed);
      UITools.runOnUiThread(new Runnable() {
        @Override public void run() {
          // Publishing counts as succeeded once the first local camera frame is rendered, and no
          // stream id is passed.
          callback.onPublishSuccess("");
        }
      });
    }

    @Override public void onUserOffline(final int uid, int reason) {
      UITools.runOnUiThread(new Runnable() {
        @Override public void run() {
        }
      });
      Observable.just(new Runnable() {
        @Override public void run() {

        }
      }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();

    }

    @Override public void onUserMuteVideo(final int uid, final boolean muted) {
      UITools.runOnUiThread(new Runnable() {
        @Override public void run() {
          onRemoteUserVideoMuted(uid, muted);
        }
      });

    }

    @Override public void onError(int err) {
      super.onError(err);
      Logger.e("onError %d", err);
    }

    @Override public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
      super.onNetworkQuality(uid, txQuality, rxQuality);
      //视频上行
      QualityStateManager.getInstance().addUpStreamQualityValue(studentStreamId, txQuality);
      //视频下行
      QualityStateManager.getInstance().addDownStreamQualityValue(teacherStreamId, rxQuality);

      // Delay and loss are zeroed here for both directions; onRemoteVideoTransportStats writes the
      // measured values.
      QualityStateManager.getInstance().addDownRttDelayValue(teacherStreamId, 0);
      QualityStateManager.getInstance().addDownPktLostRateValue(teacherStreamId, 0);

      QualityStateManager.getInstance().addUpRttDelayValue(studentStreamId, 0);
      QualityStateManager.getInstance().addUpPktLostRateValue(studentStreamId,0);


    }

    @Override public void onLocalVideoStats(LocalVideoStats stats) {
      super.onLocalVideoStats(stats);
      // Local send statistics feed the upstream series under the student id.
      QualityStateManager.getInstance().addUpPlayVedioBitrateValue(studentStreamId, (double) stats.sentBitrate);
      QualityStateManager.getInstance().addUpPlayVedioFPSValue(studentStreamId, (double) stats.sentFrameRate);



    }

    @Override public void onRemoteVideoStats(RemoteVideoStats stats) {
      super.onRemoteVideoStats(stats);
      // Remote statistics are recorded under the teacher id, whatever uid the stats carry.
      QualityStateManager.getInstance().addDownPlayVedioBitrateValue(teacherStreamId, (double) stats.receivedBitrate);
      QualityStateManager.getInstance().addDownPlayVedioFPSValue(teacherStreamId, (double) stats.receivedFrameRate);
    }

    @Override
    public void onRemoteVideoTransportStats(int uid, int delay, int lost, int rxKBitRate) {
      super.onRemoteVideoTransportStats(uid, delay, lost, rxKBitRate);

      // The remote transport delay and loss are recorded in both the downstream and the upstream
      // series.
      QualityStateManager.getInstance().addDownRttDelayValue(teacherStreamId, delay);
      QualityStateManager.getInstance().addDownPktLostRateValue(teacherStreamId, lost);

      QualityStateManager.getInstance().addUpRttDelayValue(studentStreamId, delay);
      QualityStateManager.getInstance().addUpPktLostRateValue(studentStreamId,lost);

    }
  };

  private void setupRemoteVideo(int uid) {
    // Rebinds the shared playerLayout view to this uid.
    mRtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, 2, uid));
    mRtcEngine.setRemoteRenderMode(uid, 2);
    surfaceView.setTag(uid); // for mark purpose
  }
  @Override
  public int translateLevel(float param) {
    int level = 0;
    if (param < 13) {
      level = 0;
    } else if (param < 26) {
      level = 1;
    } else if (param < 102) {
      level = 2;
    } else if (param < 180) {
      level = 3;
    } else {
      level = 4;
    }
    return level;
  }
  @Override public void stopPlayStream(String url) {

  }

  /**
   * Builds an underscore, the class ID, an underscore, the user id and "_1"; class 100 and user 7
   * give "_100_7_1", the upstream quality key.
   */
  public String mapStudentPublishStreamUrl() {
    StringBuilder streamid = new StringBuilder();
    streamid.append("_");
    streamid.append(wcrsdkContext.getJoinRoomInfo().getClassInfo().getClassID());
    streamid.append("_");
    streamid.append(wcrsdkContext.getJoinRoomInfo().getUser().getUserId());
    streamid.append("_");
    streamid.append(1);
    return streamid.toString();
  }

  /**
   * Uses the same pattern with the teacher id, so class 100 and teacher 9 give "_100_9_1", the
   * downstream quality key.
   */
  public String mapTeacherPublishStreamUrl() {
    StringBuilder streamid = new StringBuilder();
    streamid.append("_");
    streamid.append(wcrsdkContext.getJoinRoomInfo().getClassInfo().getClassID());
    streamid.append("_");
    streamid.append(wcrsdkContext.getJoinRoomInfo().getClassInfo().getTeacherID());
    streamid.append("_");
    streamid.append(1);
    return streamid.toString();
  }

  private void onRemoteUserVideoMuted(int uid, boolean muted) {

  }
}
