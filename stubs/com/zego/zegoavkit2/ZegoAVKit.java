// Stand-in for the Zego SDK (can't be had here): a device and media service. It keeps the
// channel, the published stream and the played streams, and answers login, publish and play
// through ZegoLiveCallback asynchronously on the main looper, as the SDK does. The instances of
// this process share one record of published streams (a second client, such as a teacher, is an
// instance of its own): a publish that succeeds enters its stream, stopPublish, logoutChannel
// and unInit take it out. A play succeeds when its stream is published, at once or once it is
// published later, and a publication that stops ends each play of it (stop state 2). It carries
// no media: the video of played streams is not rendered and their sound level is 0; the capture
// level is read from the microphone. A login is refused (error code ERROR_UNSIGNED) when the SDK
// was set up without an app id and sign key. Stop states: 1 = stopped on the app's call, 2 = not
// in a channel (the instance, or the played stream's publication).
package com.zego.zegoavkit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zego.zegoavkit2.callback.ZegoLiveCallback;
import com.zego.zegoavkit2.entity.ZegoUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import platform.stub.MicLevel;

public class ZegoAVKit {

    private static final int ERROR_UNSIGNED = 1;
    private static final int STOP_BY_APP = 1;
    private static final int STOP_NOT_IN_CHANNEL = 2;
    private static final long QUALITY_CYCLE_MS = 3000;

    /** Set-up instances, for the sound level monitor. */
    private static final List<ZegoAVKit> sLiveKits = new ArrayList<>();
    /** Published streams of this process: stream id -> the instance publishing it. */
    private static final Map<String, ZegoAVKit> sPublished = new HashMap<>();
    private static int sAudioDeviceMode;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final MicLevel mMicLevel = new MicLevel();
    private boolean mInited;
    private long mAppId;
    private byte[] mSignKey;
    private ZegoLiveCallback mCallback;

    private String mChannel;
    private boolean mLoggedIn;

    private boolean mMic = true;
    private boolean mPreview;

    private String mPublishStream;
    private boolean mPublishLive;
    /** stream id -> slot, in the order played */
    private final Map<String, ZegoAVKitCommon.ZegoRemoteViewIndex> mPlays = new LinkedHashMap<>();
    private final Set<String> mPlayLive = new LinkedHashSet<>();

    public static void setAudioDeviceMode(int mode) {
        sAudioDeviceMode = mode;
    }

    public boolean init(Context context, long appId, int businessType, byte[] signKey) {
        mAppId = appId;
        mSignKey = signKey;
        mInited = true;
        sLiveKits.add(this);
        mHandler.postDelayed(mQualityTick, QUALITY_CYCLE_MS);
        return true;
    }

    public void unInit() {
        logoutChannel();
        stopPreview();
        mInited = false;
        sLiveKits.remove(this);
        mHandler.removeCallbacksAndMessages(null);
    }

    public String version() {
        return "stand-in (audio device mode " + sAudioDeviceMode + ")";
    }

    public void setZegoLiveCallback(ZegoLiveCallback callback) {
        mCallback = callback;
    }

    public void setAVConfig(ZegoAvConfig config) {
    }

    public void setLatencyMode(ZegoAVKitCommon.ZegoLatencyMode mode) {
    }

    public boolean loginChannel(ZegoUser user, final String channel) {
        if (!mInited) {
            return false;
        }
        mChannel = channel;
        mLoggedIn = false;
        answer(new Runnable() {
            @Override
            public void run() {
                if (!channel.equals(mChannel)) {
                    return;
                }
                boolean signed = mAppId != 0 && mSignKey != null && mSignKey.length > 0;
                mLoggedIn = signed;
                if (!signed) {
                    mChannel = null;
                }
                mCallback.onLoginChannel(channel, signed ? 0 : ERROR_UNSIGNED);
            }
        });
        return true;
    }

    public boolean logoutChannel() {
        stopPublish();
        mChannel = null;
        mLoggedIn = false;
        mPlays.clear();
        mPlayLive.clear();
        updateCapture();
        return true;
    }

    public boolean enableMic(boolean enable) {
        if (!mInited) {
            return false;
        }
        mMic = enable;
        updateCapture();
        return true;
    }

    public boolean enableCamera(boolean enable) {
        return mInited;
    }

    public boolean enableSpeaker(boolean enable) {
        return mInited;
    }

    public boolean enableAECWhenHeadsetDetected(boolean enable) {
        return mInited;
    }

    public boolean setFrontCam(boolean front) {
        return mInited;
    }

    public boolean enableCaptureMirror(boolean enable) {
        return mInited;
    }

    public boolean enableBeautifying(int feature) {
        return mInited;
    }

    public void setLocalView(View view) {
    }

    public void setLocalViewMode(ZegoAVKitCommon.ZegoVideoViewMode mode) {
    }

    public void setAppOrientation(int orientation) {
    }

    public boolean startPreview() {
        if (!mInited) {
            return false;
        }
        mPreview = true;
        updateCapture();
        return true;
    }

    public boolean stopPreview() {
        mPreview = false;
        updateCapture();
        return true;
    }

    public boolean startPublish(String title, final String streamId) {
        if (!mInited) {
            return false;
        }
        mPublishStream = streamId;
        mPublishLive = false;
        answer(new Runnable() {
            @Override
            public void run() {
                if (!streamId.equals(mPublishStream)) {
                    return;
                }
                if (mLoggedIn) {
                    mPublishLive = true;
                    sPublished.put(streamId, ZegoAVKit.this);
                    updateCapture();
                    mCallback.onPublishSucc(streamId, mChannel, new HashMap<String, Object>());
                    // the instances waiting to play the stream play it now
                    for (final ZegoAVKit kit : sLiveKits) {
                        if (kit.mLoggedIn && kit.mPlays.containsKey(streamId) && kit.mPlayLive.add(streamId)) {
                            final String playChannel = kit.mChannel;
                            kit.answer(new Runnable() {
                                @Override
                                public void run() {
                                    kit.mCallback.onPlaySucc(streamId, playChannel);
                                }
                            });
                        }
                    }
                } else {
                    mPublishStream = null;
                    mCallback.onPublishStop(STOP_NOT_IN_CHANNEL, streamId, mChannel);
                }
            }
        });
        return true;
    }

    public boolean stopPublish() {
        final String streamId = mPublishStream;
        if (streamId == null) {
            return false;
        }
        final String channel = mChannel;
        if (mPublishLive && sPublished.remove(streamId, this)) {
            // each instance playing the stream hears that its play stopped
            for (final ZegoAVKit kit : sLiveKits) {
                if (kit.mPlayLive.remove(streamId)) {
                    kit.mPlays.remove(streamId);
                    final String playChannel = kit.mChannel;
                    kit.answer(new Runnable() {
                        @Override
                        public void run() {
                            kit.mCallback.onPlayStop(STOP_NOT_IN_CHANNEL, streamId, playChannel);
                        }
                    });
                }
            }
        }
        mPublishStream = null;
        mPublishLive = false;
        updateCapture();
        answer(new Runnable() {
            @Override
            public void run() {
                mCallback.onPublishStop(STOP_BY_APP, streamId, channel);
            }
        });
        return true;
    }

    public boolean setRemoteView(ZegoAVKitCommon.ZegoRemoteViewIndex index, View view) {
        return mInited;
    }

    public boolean setRemoteViewMode(ZegoAVKitCommon.ZegoRemoteViewIndex index, ZegoAVKitCommon.ZegoVideoViewMode mode) {
        return mInited;
    }

    public void setPlayVolume(int volume, ZegoAVKitCommon.ZegoRemoteViewIndex index) {
    }

    public boolean startPlayStream(final String streamId, final ZegoAVKitCommon.ZegoRemoteViewIndex index) {
        if (!mInited || streamId == null) {
            return false;
        }
        // a slot plays one stream: a new one takes it over
        for (Map.Entry<String, ZegoAVKitCommon.ZegoRemoteViewIndex> play : new ArrayList<>(mPlays.entrySet())) {
            if (play.getValue() == index) {
                mPlays.remove(play.getKey());
                mPlayLive.remove(play.getKey());
            }
        }
        // and a stream played again starts anew
        mPlayLive.remove(streamId);
        mPlays.put(streamId, index);
        answer(new Runnable() {
            @Override
            public void run() {
                if (mPlays.get(streamId) != index) {
                    return;
                }
                if (mLoggedIn) {
                    // a stream nobody publishes plays once it is published
                    if (sPublished.containsKey(streamId) && mPlayLive.add(streamId)) {
                        mCallback.onPlaySucc(streamId, mChannel);
                    }
                } else {
                    mPlays.remove(streamId);
                    mCallback.onPlayStop(STOP_NOT_IN_CHANNEL, streamId, mChannel);
                }
            }
        });
        return true;
    }

    public boolean stopPlayStream(final String streamId) {
        if (streamId == null || mPlays.remove(streamId) == null) {
            return false;
        }
        mPlayLive.remove(streamId);
        final String channel = mChannel;
        answer(new Runnable() {
            @Override
            public void run() {
                mCallback.onPlayStop(STOP_BY_APP, streamId, channel);
            }
        });
        return true;
    }

    /**
     * @param channel the slot's ordinal
     * @return 0, or -1 when nothing plays in that slot
     */
    public int activateAudioPlayStream(int channel, boolean active) {
        return streamIn(channel) == null ? -1 : 0;
    }

    public int activateVideoPlayStream(int channel, boolean active) {
        return streamIn(channel) == null ? -1 : 0;
    }

    /**
     * No sound reaches the stand-in from a played stream.
     */
    public float getRemoteSoundLevel(ZegoAVKitCommon.ZegoRemoteViewIndex index) {
        return 0;
    }

    /**
     * For ZegoSoundLevelMonitor: the levels of the streams the set-up instances play.
     */
    public static float[] playSoundLevels() {
        int count = 0;
        for (ZegoAVKit kit : sLiveKits) {
            count += kit.mPlayLive.size();
        }
        return new float[count];
    }

    /**
     * For ZegoSoundLevelMonitor: the microphone level of the first instance that captures
     * (preview or publishing with the mic on), or -1 when none does.
     */
    public static float captureSoundLevel() {
        for (ZegoAVKit kit : sLiveKits) {
            if (kit.capturing()) {
                return (float) kit.mMicLevel.read(100);
            }
        }
        return -1;
    }

    private boolean capturing() {
        return mInited && mMic && (mPreview || mPublishLive);
    }

    private void updateCapture() {
        if (capturing()) {
            mMicLevel.start();
        } else {
            mMicLevel.stop();
        }
    }

    private String streamIn(int channel) {
        for (Map.Entry<String, ZegoAVKitCommon.ZegoRemoteViewIndex> play : mPlays.entrySet()) {
            if (play.getValue().ordinal() == channel) {
                return play.getKey();
            }
        }
        return null;
    }

    /**
     * Delivers an answer on the main looper, while the SDK is still set up and has a callback.
     */
    private void answer(final Runnable answer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInited && mCallback != null) {
                    answer.run();
                }
            }
        });
    }

    /**
     * Quality of the live streams: nothing is lost or delayed on the stand-in's path, and no
     * frames are carried.
     */
    private final Runnable mQualityTick = new Runnable() {
        @Override
        public void run() {
            if (mCallback != null) {
                if (mPublishLive) {
                    mCallback.onPublishQualityUpdate(mPublishStream, new ZegoAVKitCommon.StreamQuality());
                }
                for (String streamId : new ArrayList<>(mPlayLive)) {
                    mCallback.onPlayQualityUpdate(streamId, new ZegoAVKitCommon.StreamQuality());
                }
            }
            mHandler.postDelayed(this, QUALITY_CYCLE_MS);
        }
    };
}
