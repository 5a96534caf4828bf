/*
 * Wraps a UIPlayer so that it pulls a remote stream by id and draws it on an Android SurfaceView,
 * and turns the UIPlayer's callbacks into status and error events for registered listeners.
 * Callbacks post integer codes to a Handler, which stores each code in mCurrentState and passes it
 * to the listener sets. play() reads that state to decide whether to stop the UIPlayer before
 * playing again. A SurfaceHolder callback passes the surface to the UIPlayer again when it is
 * recreated and detaches it when it is destroyed. destroy() sets the UIPlayer to null, after which
 * the methods that check for it log and return.
 */
package com.garrora.mediasdk;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.HashSet;

class TalRtcPlayer implements IRtcPlayer {
    private static final String TAG = "TalRtcPlayer";

    /**
     * These codes are both the Message.what values posted to m_MessageDispatch and the values
     * stored in mCurrentState; onError also writes STATE_ERROR directly.
     */
    private static final int STATE_IDEL    = 0;
    private static final int STATE_START   = 1;
    private static final int STATE_STOP    = 2;
    private static final int STATE_END_OF_STREAM  = 3;
    private static final int STATE_STREAM_READY   = 4;
    private static final int STATE_STREAM_NOT_READY   = 5;

    private static final int STATE_ERROR = 8;


    private UIPlayer mUiplayer;
    private SurfaceView mSurfaceView;
    private Surface mSurface;
    private HashSet<OnStatusChangedListener> mOnStatusChangedListeners;
    private HashSet<OnErrorListener> mOnErrorListeners;
    private String mStreamId;
    /**
     * Written by the Handler when it dispatches a message and by onError on the callback thread;
     * play() reads it.
     */
    private int mCurrentState;
    private boolean isMuted = false;
    private boolean mAudioOnly = false;
    /**
     * Last value given to setVolume; muteAudio(false) and mute(false) restore it, so before any
     * setVolume call they apply this initial value.
     */
    private int volume = 999;
    /**
     * Kept so that surfaceCreated can apply it to the UIPlayer again each time a surface is
     * created.
     */
    private boolean m_clearWhenstop = true;

    public TalRtcPlayer() {
        Log.w(TAG, "create TalRtcPlayer!");
        // Status callbacks post a code through m_MessageDispatch instead of calling listeners
        // directly, so listeners run on the Handler's looper thread. onStartBuffer, onStopBuffer,
        // onNetworkConnected and onFirstPacket only log.
        mUiplayer = new UIPlayer(0, new UIPlayer.IPlayerCallback() {
            @Override
            public void onStartBuffer() {
                Log.w(TAG, "onStartBuffer()....");
            }

            @Override
            public void onStopBuffer() {
                Log.w(TAG, "onStopBuffer()....");
            }

            @Override
            public void onTsStart() {
                Log.w(TAG, "onTsStart()....");
                m_MessageDispatch.sendEmptyMessage(STATE_START);
            }

            @Override
            public void onTsStop() {
                Log.w(TAG, "onTsStop()....");
                m_MessageDispatch.sendEmptyMessage(STATE_STOP);
            }


            @Override
            public void onVideoSize(int width, int height) {
                Log.w(TAG, "onVideoSize(): " +width + " x " + height);
                // Any size report counts as stream ready: the dimensions are only logged, and each
                // report posts another ready event.
                m_MessageDispatch.sendEmptyMessage(STATE_STREAM_READY);
            }

            @Override
            public void onNetworkConnected() {
                Log.w(TAG, "onNetworkConnected()....");
            }

            @Override
            public void onError(int code) {
                Log.w(TAG, "onError(int "+ code + ")....");
                // Set here, on the callback thread, before dispatch, so play() sees the error
                // state at once.
                mCurrentState = STATE_ERROR;

                // Codes not listed here, such as 1 or 7, fall to default and map to
                // TALMediaErrorUnknown, the same as -1. Code 0 maps to TALMediaErrorNoError, but
                // the state is still set to error and the error listeners are still called.
                TALPlayerError error;
                switch (code) {
                    case 0:
                        error = TALPlayerError.TALMediaErrorNoError;
                        break;
                    case -1:
                        error = TALPlayerError.TALMediaErrorUnknown;
                        break;
                    case 2:
                        error = TALPlayerError.TALMediaErrorBadNetwork;
                        break;
                    case 3:
                        error = TALPlayerError.TALMediaErrorScheduleServer;
                        break;
                    case 4:
                        error = TALPlayerError.TALMediaErrorRelayServer;
                        break;
                    case 5:
                        error = TALPlayerError.TALMediaErrorNoAvailableRelayServer;
                        break;
                    case 16:
                        error = TALPlayerError.TALMediaErrorInternalError;
                        break;
                    default:
                        error = TALPlayerError.TALMediaErrorUnknown;
                        break;
                }

                // The mapped enum travels in obj; handleMessage casts it back for the error
                // listeners.
                Message message = new Message();
                message.what = STATE_ERROR;
                message.obj = error;
                m_MessageDispatch.sendMessage(message);
            }

            @Override
            public void onFirstPacket() {
                Log.w(TAG, "onFirstPacket()....");
            }

            @Override
            public void onEndOfSource() {
                Log.i(TAG, "onEndOfSource()......");
                m_MessageDispatch.sendEmptyMessage(STATE_END_OF_STREAM);
            }

            @Override
            public void onStreamNotReady() {
                Log.w(TAG, "onStreamNotReady()....");
                m_MessageDispatch.sendEmptyMessage(STATE_STREAM_NOT_READY);
            }
        });

        mSurfaceView = null;
        mSurface = null;
        mOnStatusChangedListeners = new HashSet<OnStatusChangedListener>();
        mOnErrorListeners = new HashSet<OnErrorListener>();
        mStreamId = null;
        mCurrentState = STATE_IDEL;
        isMuted = false;
    }

    @Override
    public void addStatusChangedListener(TalRtcPlayer.OnStatusChangedListener listener) {
        // Because these are HashSets, adding the same listener twice registers it only once.
        mOnStatusChangedListeners.add(listener);
    }

    @Override
    public void removeStatusChangedListener(TalRtcPlayer.OnStatusChangedListener listener) {
        mOnStatusChangedListeners.remove(listener);
    }

    @Override
    public void removeAllStatusChangedListeners() {
        // Removing the set from itself empties it, the same as clear().
        mOnStatusChangedListeners.removeAll(mOnStatusChangedListeners);
    }

    @Override
    public void addErrorListener(TalRtcPlayer.OnErrorListener listener) {
        mOnErrorListeners.add(listener);
    }

    @Override
    public void removeErrorListener(TalRtcPlayer.OnErrorListener listener) {
        mOnErrorListeners.remove(listener);
    }

    @Override
    public void removeAllErrorListeners() {
        mOnErrorListeners.removeAll(mOnErrorListeners);
    }

    @Override
    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        Log.i(TAG, "setSurfaceView()......");

        if (mUiplayer == null)
        {
            Log.e(TAG, "setSurfaceView(), invalid player.");
            return;
        }

        // The old view's callback is detached so its surface events no longer reach the player.
        // Its visibility is toggled only when its surface is no longer valid.
        if (mSurfaceView!=null) {
            mSurfaceView.getHolder().removeCallback(surfaceHolderListener);
            if (!mSurfaceView.getHolder().getSurface().isValid())
            {
                mSurfaceView.setVisibility(View.INVISIBLE);
                mSurfaceView.setVisibility(View.VISIBLE);
            }
        }

        // surfaceView must not be null, because it is dereferenced on the next line.
        mSurfaceView = surfaceView;
        mSurfaceView.getHolder().addCallback(surfaceHolderListener);


        // The surface is taken even if it is not valid yet; surfaceCreated later passes the same
        // mSurface field to the player again.
        mSurface = mSurfaceView.getHolder().getSurface();
        mUiplayer.setPreviewSurface(mSurface);

        mSurfaceView.refreshDrawableState();
    }

    @Override
    public void setStreamId(String streamId) {
        if (mUiplayer == null)
        {
            Log.e(TAG, "setURL(), invalid player.");
            return;
        }

        // A null or empty id is ignored, so the previous mStreamId and the UIPlayer's id stay in
        // place.
        if (TextUtils.isEmpty(streamId)) {
            Log.w(TAG, "setURL():url is empty or null");
        } else {
            mStreamId = streamId;
            mUiplayer.setPullStreamId(streamId);
            Log.w(TAG, "setURL():setURL ok:" + streamId);
        }
    }

    @Override
    public void play() {
        if (mUiplayer == null)
        {
            Log.e(TAG, "play(), invalid player.");
            return;
        }

        Log.w(TAG, "mCurrentState = " + mCurrentState);
        // In any state other than stop or idle, the player is stopped before it plays. For
        // example, after onError sets STATE_ERROR, play() calls stop() and then play(). With no
        // status listener registered, status messages never update the state, so it stays idle
        // until an error arrives.
        if ((mCurrentState != STATE_STOP) && (mCurrentState != STATE_IDEL)) {
            mUiplayer.stop();
        }

        mUiplayer.play();
        Log.w(TAG, "uiPlay()....");
    }

    @Override
    public void stop() {
        if (mUiplayer == null)
        {
            Log.e(TAG, "stop(), invalid player.");
            return;
        }

        mUiplayer.stop();
        Log.w(TAG, "uiStop()......");
    }

    public void destroy() {
        if (mUiplayer == null)
        {
            Log.e(TAG, "destroy(), invalid player.");
            return;
        }

        Log.i(TAG, "destory().......");
        if (mSurfaceView != null)
        {
            mSurfaceView.getHolder().removeCallback(surfaceHolderListener);
        }
        // Nothing recreates the UIPlayer, so this instance cannot play again after destroy().
        mUiplayer.destory();
        mUiplayer = null;
    }

    @Override
    public boolean isPlaying() {
        if (mUiplayer == null)
        {
            Log.e(TAG, "isPlaying(), invalid player.");
            return false;
        }

        // Asks the UIPlayer directly instead of reading mCurrentState.
        return mUiplayer.IsPlaying();
    }

    @Override
    public void muteAudio(boolean isMuted) {
        if (mUiplayer == null)
        {
            Log.e(TAG, "muteAudio(), invalid player.");
            return;
        }

        // Calls the UIPlayer only when the flag changes; mute() below applies the volume on every
        // call.
        if (this.isMuted != isMuted) {
            this.isMuted = isMuted;

            if (isMuted)
                mUiplayer.setVolume(0);
            else
                mUiplayer.setVolume(volume);
        }
    }

    @Override
    public boolean isMutedAudio() {
        return isMuted;
    }

    @Override
    public void muteVideo(boolean isMuted) {
        if (mUiplayer == null)
        {
            Log.e(TAG, "muteVideo(), invalid player.");
            return;
        }

        // Video muting is done by pulling audio only. This shares mAudioOnly with
        // controlPullAudioOnly, so isMutedVideo and isPullAudioOnly report the same flag.
        if (this.mAudioOnly != isMuted) {
            this.mAudioOnly = isMuted;
            mUiplayer.controlPullAudioOnly(isMuted);
        }
    }

    @Override
    public boolean isMutedVideo() {
        return mAudioOnly;
    }

    @Override
    public void setVolume(int volume) {
        // The value is stored for later unmutes and also applied at once, whatever the muted flag
        // is.
        this.volume = volume;
        mUiplayer.setVolume(volume);
    }

    @Override
    public int getRealTimeVolumeLevel() {
        return mUiplayer.getRealTimeVolumeLevel();
    }

    @Override
    public PlayMediaStatistics[] getStatistics() {
        if (mUiplayer == null) {
            Log.e(TAG, "PlayMediaStatistics(), invalid player.");
            return null;
        }

        // Returns whatever the UIPlayer returns; null once the player is destroyed.
        return mUiplayer.GetStatistics();
    }

    @Override
    public void mute(boolean isMuted) {
        if (mUiplayer == null)
        {
            Log.e(TAG, "mute(), invalid player.");
            return;
        }

        // audio
        if (isMuted)
            mUiplayer.setVolume(0);
        else
            mUiplayer.setVolume(volume);
        this.isMuted = isMuted;
    }

    @Override
    public boolean isMuted() {
        return isMuted;
    }

    @Override
    public void controlPullAudioOnly(boolean audioOnly) {
        Log.i(TAG, "controlPullAudioOnly audioOnly=" + audioOnly);
        // Unlike muteVideo, this always forwards the call, even when the flag is unchanged.
        this.mAudioOnly = audioOnly;
        mUiplayer.controlPullAudioOnly(audioOnly);
    }
    @Override
    public boolean isPullAudioOnly() {
        return mAudioOnly;
    }


    @Override
    public void setClearWindowWhenStop(boolean clear) {

        // Stored before the null check, so surfaceCreated can apply it again when a surface is
        // created.
        m_clearWhenstop = clear;
        if (mUiplayer == null) {
            Log.e(TAG, "PlayMediaStatistics(), invalid player.");
            return;

        }
        mUiplayer.SetClearWindowWhenStop(clear);
    }

    /**
     * Handler to dispatch messages.
     */
    private Handler m_MessageDispatch = new Handler(new Handler.Callback() {

        // The error branch casts obj to TALPlayerError; only onError posts STATE_ERROR, and it
        // always sets obj. Returning false lets the Handler's own handleMessage run after this
        // callback.
        @Override
        public boolean handleMessage(Message message) {
            // With no status listener registered, status messages are dropped and mCurrentState is
            // not updated. Errors still reach the error listeners.
            if (mOnStatusChangedListeners.size() == 0 && message.what != STATE_ERROR)
            {
                Log.w(TAG, "the OnStatusChangedListener is not set");
            }
            else
            {
                // The state is recorded before any listener runs, so a listener that calls play()
                // sees the new state.
                mCurrentState = message.what;

                if (message.what == STATE_START)
                    for (OnStatusChangedListener listener : mOnStatusChangedListeners)
                        listener.onStatus(TALPlayerStatus.TALPlayerStatusStarted);
                else if (message.what == STATE_STOP)
                    for (OnStatusChangedListener listener : mOnStatusChangedListeners)
                        listener.onStatus(TALPlayerStatus.TALPlayerStatusStopped);
                else if (message.what == STATE_END_OF_STREAM)
                    for (OnStatusChangedListener listener : mOnStatusChangedListeners)
                        listener.onStatus(TALPlayerStatus.TALPlayerStatusEndOfStream);
                else if (message.what == STATE_STREAM_READY)
                    for (OnStatusChangedListener listener : mOnStatusChangedListeners)
                        listener.onStatus(TALPlayerStatus.TALPlayerStatusStreamReady);
                else if (message.what == STATE_STREAM_NOT_READY)
                    for (OnStatusChangedListener listener : mOnStatusChangedListeners)
                        listener.onStatus(TALPlayerStatus.TALPlayerStatusStreamNotReady);
                else if (message.what == STATE_ERROR)
                    for (OnErrorListener listener : mOnErrorListeners)
                        listener.onError((TALPlayerError)message.obj);

            }
            return false;
        }
    });


    private SurfaceHolder.Callback surfaceHolderListener = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "surfaceCreated()......");
            if (mUiplayer == null)
            {
                Log.e(TAG, "surfaceCreated(), invalid player.");
                return;
            }

            // The holder argument is ignored. The stored mSurface and the stored clear flag are
            // passed to the player again, because the flag may have been set while no surface
            // existed.
            mUiplayer.setPreviewSurface(mSurface);
            mUiplayer.SetClearWindowWhenStop(m_clearWhenstop);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Size and format changes are only logged and are not passed to the player.
            Log.i(TAG, "surfaceChanged()......");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "surfaceDestroyed()......");
            if (mUiplayer == null)
            {
                Log.e(TAG, "surfaceDestroyed(), invalid player.");
                return;
            }

            // The view is kept, so a later setSurfaceView still removes the callback from it.
            mUiplayer.setPreviewSurface(null);
        }
    };
}
