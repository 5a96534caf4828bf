// Stand-in for the Agora SDK (can't be had here): a media service. Engines of this process
// meet in channels by name: a joining engine gets onJoinChannelSuccess, then the first frame of
// every member that sends video (onFirstRemoteVideoDecoded, and onFirstRemoteVideoFrame once a
// canvas is set up for that uid), and its own first local frame when video is on and a local
// canvas is set; members hear of a leave through onUserOffline and of a muted camera through
// onUserMuteVideo. Each engine is a participant: a second client (a teacher) is an engine of its
// own, made with create(). Events come on the main looper. It carries no media: volumes are read
// from the microphone, stats show no loss, delay or carried frames. destroy() ends the calling
// app's engines only, those its calling class made with create(); the other members still hear
// them leave.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import platform.stub.MicLevel;

public class RtcEngine {

    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    private static final int USER_OFFLINE_QUIT = 0;
    private static final int QUALITY_EXCELLENT = 1;
    private static final long STATS_CYCLE_MS = 2000;

    private static final List<RtcEngine> sEngines = new ArrayList<>();
    private static final Map<String, List<RtcEngine>> sChannels = new HashMap<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IRtcEngineEventHandler mEvents;
    private final MicLevel mMicLevel = new MicLevel();
    private boolean mVideoEnabled;
    private VideoEncoderConfiguration mEncoderConfig =
            new VideoEncoderConfiguration(640, 360, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 0,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
    private VideoCanvas mLocalCanvas;
    private final Map<Integer, VideoCanvas> mRemoteCanvases = new HashMap<>();
    private int mVolumeInterval;

    private String mChannel;
    private int mUid;
    private long mJoinedAt;
    private boolean mLocalVideoMuted;
    private boolean mLocalAudioMuted;
    private boolean mAllRemoteAudioMuted;
    private boolean mAllRemoteVideoMuted;
    private final Set<Integer> mRemoteAudioMuted = new HashSet<>();
    private final Set<Integer> mRemoteVideoMuted = new HashSet<>();
    /** remote uids whose video arrives, and those of them shown in a canvas */
    private final Set<Integer> mDecoded = new HashSet<>();
    private final Set<Integer> mRendered = new HashSet<>();

    /** The class that made it with create(): the app it belongs to. */
    private final String mCreator;

    private RtcEngine(IRtcEngineEventHandler events, String creator) {
        mEvents = events;
        mCreator = creator;
    }

    /** The top-level class of the code that called the caller of this method. */
    private static String callerClass() {
        return new Throwable().getStackTrace()[2].getClassName().replaceFirst("\\$.*", "");
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("RtcEngine needs a context and an app id");
        }
        RtcEngine engine = new RtcEngine(handler, callerClass());
        sEngines.add(engine);
        return engine;
    }

    public static synchronized void destroy() {
        String app = callerClass();
        for (RtcEngine engine : new ArrayList<>(sEngines)) {
            if (engine.mCreator.equals(app)) {
                sEngines.remove(engine);
                engine.leaveChannel();
                engine.mHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Nothing ever draws on the returned view in this stub, while the Agora renderer view shows
     * the video of the canvas it is set up in.
     */
    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int enableAudioVolumeIndication(int interval, int smooth) {
        mVolumeInterval = interval;
        mHandler.removeCallbacks(mVolumeTick);
        if (interval > 0 && mChannel != null) {
            mHandler.postDelayed(mVolumeTick, interval);
        }
        return 0;
    }

    /**
     * Both speakerphone calls are ignored here and no onAudioRouteChanged follows, unlike Agora,
     * which switches the audio route.
     */
    public int setDefaultAudioRoutetoSpeakerphone(boolean speakerphone) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean speakerphone) {
        return 0;
    }

    /**
     * The mirror mode, the channel and audio profiles and the render modes are all ignored in this
     * stub, while Agora applies them.
     */
    public int setLocalVideoMirrorMode(int mode) {
        return 0;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        mEncoderConfig = config;
        return 0;
    }

    public int enableVideo() {
        mVideoEnabled = true;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        mLocalCanvas = canvas;
        return 0;
    }

    public int setLocalRenderMode(int mode) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        mRemoteCanvases.put(canvas.uid, canvas);
        if (mDecoded.contains(canvas.uid)) {
            rendered(canvas.uid);
        }
        return 0;
    }

    public int setRemoteRenderMode(int uid, int mode) {
        return 0;
    }

    public int joinChannel(String token, final String channel, String optionalInfo, int uid) {
        if (channel == null || channel.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        if (mChannel != null) {
            return ERR_JOIN_CHANNEL_REJECTED;
        }
        List<RtcEngine> members = sChannels.get(channel);
        if (members == null) {
            members = new ArrayList<>();
            sChannels.put(channel, members);
        }
        while (uid == 0 || uidTaken(members, uid)) {
            uid = new Random().nextInt(Integer.MAX_VALUE);
        }
        mChannel = channel;
        mUid = uid;
        mJoinedAt = System.currentTimeMillis();
        members.add(this);
        final int joinedUid = uid;
        post(new Runnable() {
            @Override
            public void run() {
                // The elapsed time is always 0 here, whereas Agora reports the milliseconds from
                // joinChannel to this event.
                mEvents.onJoinChannelSuccess(channel, joinedUid, 0);
                if (mVideoEnabled && mLocalCanvas != null) {
                    mEvents.onFirstLocalVideoFrame(mEncoderConfig.width, mEncoderConfig.height, elapsed());
                }
            }
        });
        for (RtcEngine member : members) {
            if (member != this) {
                if (member.sendsVideo()) {
                    videoArrives(member);
                }
                if (sendsVideo()) {
                    member.videoArrives(this);
                }
            }
        }
        if (!mLocalAudioMuted) {
            mMicLevel.start();
        }
        enableAudioVolumeIndication(mVolumeInterval, 0);
        mHandler.postDelayed(mStatsTick, STATS_CYCLE_MS);
        return 0;
    }

    public int leaveChannel() {
        if (mChannel == null) {
            return 0;
        }
        List<RtcEngine> members = sChannels.get(mChannel);
        members.remove(this);
        for (final RtcEngine member : members) {
            member.mDecoded.remove(mUid);
            member.mRendered.remove(mUid);
            final int uid = mUid;
            member.post(new Runnable() {
                @Override
                public void run() {
                    member.mEvents.onUserOffline(uid, USER_OFFLINE_QUIT);
                }
            });
        }
        mChannel = null;
        mDecoded.clear();
        mRendered.clear();
        mMicLevel.stop();
        mHandler.removeCallbacks(mVolumeTick);
        mHandler.removeCallbacks(mStatsTick);
        return 0;
    }

    public int muteLocalAudioStream(boolean mute) {
        mLocalAudioMuted = mute;
        if (mute || mChannel == null) {
            mMicLevel.stop();
        } else {
            mMicLevel.start();
        }
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean mute) {
        mAllRemoteAudioMuted = mute;
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean mute) {
        if (mute) {
            mRemoteAudioMuted.add(uid);
        } else {
            mRemoteAudioMuted.remove(uid);
        }
        return 0;
    }

    public int muteLocalVideoStream(final boolean mute) {
        if (mLocalVideoMuted == mute) {
            return 0;
        }
        mLocalVideoMuted = mute;
        if (mChannel != null) {
            for (final RtcEngine member : sChannels.get(mChannel)) {
                if (member != this) {
                    final int uid = mUid;
                    member.post(new Runnable() {
                        @Override
                        public void run() {
                            member.mEvents.onUserMuteVideo(uid, mute);
                        }
                    });
                    if (!mute && mVideoEnabled) {
                        member.videoArrives(this);
                    }
                }
            }
        }
        return 0;
    }

    public int muteAllRemoteVideoStreams(boolean mute) {
        mAllRemoteVideoMuted = mute;
        return 0;
    }

    public int muteRemoteVideoStream(int uid, boolean mute) {
        if (mute) {
            mRemoteVideoMuted.add(uid);
        } else {
            mRemoteVideoMuted.remove(uid);
        }
        return 0;
    }

    private static boolean uidTaken(List<RtcEngine> members, int uid) {
        for (RtcEngine member : members) {
            if (member.mUid == uid) {
                return true;
            }
        }
        return false;
    }

    private boolean sendsVideo() {
        return mChannel != null && mVideoEnabled && !mLocalVideoMuted;
    }

    private int elapsed() {
        return (int) (System.currentTimeMillis() - mJoinedAt);
    }

    /**
     * The first frame of a sending member reaches this engine, unless it takes no video from it.
     */
    private void videoArrives(final RtcEngine sender) {
        final int uid = sender.mUid;
        if (mAllRemoteVideoMuted || mRemoteVideoMuted.contains(uid) || !mDecoded.add(uid)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                mEvents.onFirstRemoteVideoDecoded(uid, sender.mEncoderConfig.width, sender.mEncoderConfig.height, elapsed());
            }
        });
        if (mRemoteCanvases.containsKey(uid)) {
            rendered(uid);
        }
    }

    private void rendered(final int uid) {
        if (!mRendered.add(uid)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                // Width and height are always 0 here, whereas Agora reports the size of the first
                // rendered frame.
                mEvents.onFirstRemoteVideoFrame(uid, 0, 0, elapsed());
            }
        });
    }

    private void post(final Runnable event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sEngines.contains(RtcEngine.this)) {
                    event.run();
                }
            }
        });
    }

    /**
     * The local volume (uid 0) and, in a second report, the volumes of the members heard.
     */
    private final Runnable mVolumeTick = new Runnable() {
        @Override
        public void run() {
            IRtcEngineEventHandler.AudioVolumeInfo local = new IRtcEngineEventHandler.AudioVolumeInfo();
            local.volume = mLocalAudioMuted ? 0 : (int) mMicLevel.read(255);
            mEvents.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[]{local}, local.volume);
            List<IRtcEngineEventHandler.AudioVolumeInfo> speakers = new ArrayList<>();
            int total = 0;
            for (RtcEngine member : sChannels.get(mChannel)) {
                if (member != RtcEngine.this && !member.mLocalAudioMuted && !mAllRemoteAudioMuted
                        && !mRemoteAudioMuted.contains(member.mUid)) {
                    IRtcEngineEventHandler.AudioVolumeInfo speaker = new IRtcEngineEventHandler.AudioVolumeInfo();
                    speaker.uid = member.mUid;
                    speaker.volume = (int) member.mMicLevel.read(255);
                    if (speaker.volume > 0) {
                        speakers.add(speaker);
                        total = Math.max(total, speaker.volume);
                    }
                }
            }
            if (!speakers.isEmpty()) {
                mEvents.onAudioVolumeIndication(speakers.toArray(new IRtcEngineEventHandler.AudioVolumeInfo[0]), total);
            }
            mHandler.postDelayed(this, mVolumeInterval);
        }
    };

    /**
     * Nothing is lost or delayed on the stand-in's path, and no frames are carried.
     */
    private final Runnable mStatsTick = new Runnable() {
        @Override
        public void run() {
            // Quality is fixed at excellent and reported only for uid 0, the local user; Agora
            // reports measured quality for each user in the channel.
            mEvents.onNetworkQuality(0, QUALITY_EXCELLENT, QUALITY_EXCELLENT);
            if (sendsVideo()) {
                mEvents.onLocalVideoStats(new IRtcEngineEventHandler.LocalVideoStats());
            }
            for (int uid : new ArrayList<>(mDecoded)) {
                IRtcEngineEventHandler.RemoteVideoStats stats = new IRtcEngineEventHandler.RemoteVideoStats();
                stats.uid = uid;
                mEvents.onRemoteVideoStats(stats);
                mEvents.onRemoteVideoTransportStats(uid, 0, 0, 0);
            }
            mHandler.postDelayed(this, STATS_CYCLE_MS);
        }
    };
}
