/*
 * Wraps a UIPlayer live-stream engine behind ILivePlayer by turning each engine callback into a
 * Handler message whose what code is one of the STATE_ constants, then fanning those messages out
 * to sets of status and error listeners. The handler records each code it delivers in
 * mCurrentState, and play() reads that value to decide whether to stop the engine before starting
 * it again. A SurfaceView passed to setSurfaceView gets a SurfaceHolder callback that hands the
 * surface to the engine when the surface is created and withdraws it when it is destroyed. URL and
 * buffering settings go straight to the engine. destroy() releases the engine and nulls it, after
 * which the guarded methods only log.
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

class TalLivePlayer implements ILivePlayer {

    private static final String TAG = "TalLivePlayer";
    /**
     * These codes serve as the Handler message codes and as the value of mCurrentState. STATE_IDEL
     * is only the initial value and is never sent as a message.
     */
    private static final int STATE_IDEL = 0;
    private static final int STATE_START = 1;
    private static final int STATE_STOP = 2;
    private static final int STATE_START_BUFFERING = 3;
    private static final int STATE_STOP_BUFFERING = 4;
    private static final int STATE_NETWORK_CONNECTED = 5;
    private static final int STATE_FIRST_PACKET = 6;
    private static final int STATE_VIDEO_SIZE = 7;
    private static final int STATE_ERROR = 8;
    private UIPlayer mUiplayer;
    private SurfaceView mSurfaceView;
    private Surface mSurface;
    private HashSet<OnStatusChangedListener> mOnStatusChangedListeners;
    private HashSet<OnErrorListener> mOnErrorListeners;
    private String mUrl;
    private int mCurrentState;
    /**
     * Volume restored by mute(false); nothing in this class changes it.
     */
    private int volume = 999;
    private boolean isMuted;
    /**
     * Kept here so that surfaceCreated can push the value again each time a new surface appears,
     * including a value set before any surface existed.
     */
    private boolean m_clearWhenstop=true;

    /**
     * Handler(Callback) binds to the Looper of the thread running the constructor, so every
     * listener is called on that thread rather than on the engine's callback thread.
     */
    private Handler m_MessageDispatch = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // With no status listener registered, a status message is dropped before anything
            // else happens and mCurrentState keeps its old value. Errors still reach the error
            // listeners.
            if (mOnStatusChangedListeners.size() == 0 && msg.what != STATE_ERROR) {
                Log.w(TAG, "the OnStatusChangedListener is not set");
                return false;
            }

            // Every delivered code becomes the state, including FIRST_PACKET and VIDEO_SIZE. For
            // example, after onVideoSize the state is 7, so the next play() stops the engine
            // first.
            mCurrentState = msg.what;

            if (msg.what == STATE_START) {
                // HashSet iteration order is unspecified, and a listener that adds or removes
                // listeners from inside this loop can make the iterator throw
                // ConcurrentModificationException.
                for (OnStatusChangedListener onStatusChangedListener : mOnStatusChangedListeners) {
                    onStatusChangedListener.onStarted();
                }
            } else if (msg.what == STATE_START_BUFFERING) {
                for (OnStatusChangedListener onStatusChangedListener : mOnStatusChangedListeners) {
                    onStatusChangedListener.onStartBuffering();
                }
            } else if (msg.what == STATE_STOP_BUFFERING) {
                for (OnStatusChangedListener onStatusChangedListener : mOnStatusChangedListeners) {
                    onStatusChangedListener.onStopBuffering();
                }
            } else if (msg.what == STATE_STOP) {
                for (OnStatusChangedListener onStatusChangedListener : mOnStatusChangedListeners) {
                    onStatusChangedListener.onStopped();
                }
            } else if (msg.what == STATE_NETWORK_CONNECTED) {
                for (OnStatusChangedListener onStatusChangedListener : mOnStatusChangedListeners) {
                    onStatusChangedListener.onNetworkConnected();
                }
            } else if (msg.what == STATE_FIRST_PACKET) {
                for (OnStatusChangedListener onStatusChangedListener : mOnStatusChangedListeners) {
                    onStatusChangedListener.onFirstPacket();
                }
            } else if (msg.what == STATE_VIDEO_SIZE) {
                for (OnStatusChangedListener onStatusChangedListener : mOnStatusChangedListeners) {
                    onStatusChangedListener.onVideoSize(msg.arg1, msg.arg2);
                }
            } else if (msg.what == STATE_ERROR) {
                // msg.obj is always a TALPlayerError, because both senders of STATE_ERROR
                // (onEndOfSource and onError) put one there.
                for (OnErrorListener onErrorListener : mOnErrorListeners) {
                    onErrorListener.onError((TALPlayerError) msg.obj);
                }
            }

            // Returning false lets the Handler's own handleMessage run as well, and for a plain
            // Handler that method does nothing.
            return false;
        }
    });
    private SurfaceHolder.Callback surfaceHolderListener = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "surfaceCreated()......");
            if (mUiplayer == null) {
                Log.e(TAG, "surfaceCreated(), invalid player.");
                return;
            }
            // The stored mSurface from setSurfaceView is handed over again, and the clear-on-stop
            // flag is reapplied with the value last given to setClearWindowWhenStop.
            mUiplayer.setPreviewSurface(mSurface);
            mUiplayer.SetClearWindowWhenStop(m_clearWhenstop);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "surfaceChanged()......");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "surfaceDestroyed()......");
            if (mUiplayer == null) {
                Log.e(TAG, "surfaceDestroyed(), invalid player.");
                return;
            }
            // The view is kept, so a later setSurfaceView() still removes the callback from it.
            mUiplayer.setPreviewSurface(null);

        }
    };

    /**
     * 主构造函数
     */
    public TalLivePlayer() {
        Log.w(TAG, "create TalLivePlayer!");
        // Apart from onError, each callback only logs and posts a message, so no listener code
        // runs inside the engine's callback. onStreamNotReady posts nothing, so listeners never
        // hear of it.
        mUiplayer = new UIPlayer(1, new UIPlayer.IPlayerCallback() {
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
            public void onStartBuffer() {
                Log.w(TAG, "onStartBuffer()....");
                m_MessageDispatch.sendEmptyMessage(STATE_START_BUFFERING);
            }

            @Override
            public void onStopBuffer() {
                Log.w(TAG, "onStopBuffer()....");
                m_MessageDispatch.sendEmptyMessage(STATE_STOP_BUFFERING);
            }

            @Override
            public void onNetworkConnected() {
                Log.w(TAG, "onNetworkConnected()....");
                m_MessageDispatch.sendEmptyMessage(STATE_NETWORK_CONNECTED);
            }

            @Override
            public void onStreamNotReady() {

            }

            @Override
            public void onFirstPacket() {
                Log.w(TAG, "onFirstPacket()....");
                m_MessageDispatch.sendEmptyMessage(STATE_FIRST_PACKET);
            }

            @Override
            public void onVideoSize(int width, int height) {
                Log.w(TAG, "onVideoSize(): " + width + " x " + height);
                Message msg = new Message();
                msg.what = STATE_VIDEO_SIZE;
                msg.arg1 = width;
                msg.arg2 = height;
                m_MessageDispatch.sendMessage(msg);
            }

            @Override
            public void onEndOfSource() {
                Log.i(TAG, "onEndOfSource()......");
                Message msg = new Message();
                msg.what = STATE_ERROR;
                // The end of the stream reaches listeners as an error, not as onStopped, and on
                // delivery it moves mCurrentState to STATE_ERROR.
                msg.obj = TALPlayerError.TALMediaErrorEndOfStream;
                m_MessageDispatch.sendMessage(msg);
            }

            @Override
            public void onError(int error) {
                Log.w(TAG, "onError(int " + error + ")....");
                // Set directly on the callback thread, before dispatch, so play() sees the error
                // state at once.
                mCurrentState = STATE_ERROR;
                TALPlayerError talError;

                // map native error codes to player errors
                switch (error) {
                    case -1:
                        talError = TALPlayerError.TALMediaErrorUnknown;
                        break;
                    case 0:
                        talError = TALPlayerError.TALMediaErrorNoError;
                        break;
                    case 1:
                        talError = TALPlayerError.TALMediaErrorBadStream;
                        break;
                    case 2:
                        talError = TALPlayerError.TALMediaErrorConnectStreamFailed;
                        break;
                    case 16:
                        talError = TALPlayerError.TALMediaErrorInternalError;
                        break;
                    default:
                        talError = TALPlayerError.TALMediaErrorUnknown;
                        break;
                }
                Message msg = new Message();
                msg.what = STATE_ERROR;
                msg.obj = talError;
                m_MessageDispatch.sendMessage(msg);
            }
        });
        mSurfaceView = null;
        mSurface = null;
        // A HashSet ignores a second add of an equal listener, so each listener is called at most
        // once per event.
        mOnStatusChangedListeners = new HashSet<OnStatusChangedListener>();
        mOnErrorListeners = new HashSet<OnErrorListener>();
        mUrl = null;
        mCurrentState = STATE_IDEL;
        isMuted = false;
    }

    @Override
    public void addStatusChangedListener(OnStatusChangedListener listener) {
        mOnStatusChangedListeners.add(listener);
    }

    @Override
    public void removeStatusChangedListener(OnStatusChangedListener listener) {
        mOnStatusChangedListeners.remove(listener);
    }

    @Override
    public void removeAllStatusChangedListeners() {
        // Passing the set to its own removeAll empties it.
        mOnStatusChangedListeners.removeAll(mOnStatusChangedListeners);
    }

    @Override
    public void addErrorListener(OnErrorListener listener) {
        mOnErrorListeners.add(listener);
    }

    @Override
    public void removeErrorListener(OnErrorListener listener) {
        mOnErrorListeners.remove(listener);
    }

    @Override
    public void removeAllErrorListeners() {
        mOnErrorListeners.removeAll(mOnErrorListeners);
    }

    @Override
    public SurfaceView getPlaySurfaceView() {
        return mSurfaceView;
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        Log.i(TAG, "setSurfaceView()......");
        if (mUiplayer == null) {
            Log.e(TAG, "setSurfaceView(), invalid player.");
            return;
        }
        // The old view's callback is detached so its later surface events no longer reach the
        // engine. Its visibility is toggled only when its surface is not valid.
        if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(surfaceHolderListener);
            if (!mSurfaceView.getHolder().getSurface().isValid()) {
                //非法surface
                mSurfaceView.setVisibility(View.INVISIBLE);
                mSurfaceView.setVisibility(View.VISIBLE);
            }
        }
        // surfaceView must be non-null, because getHolder() is called on it right away.
        mSurfaceView = surfaceView;
        mSurfaceView.getHolder().addCallback(surfaceHolderListener);
        mSurface = mSurfaceView.getHolder().getSurface();
        // The surface is handed to the engine at once even if it is not valid yet, and
        // surfaceCreated hands it over again once it is.
        mUiplayer.setPreviewSurface(mSurface);
        mSurfaceView.refreshDrawableState();
    }

    @Override
    public void setURL(String url) {
        if (mUiplayer == null) {
            Log.e(TAG, "setURL(), invalid player.");
            return;
        }
        // For a null or empty url, both mUrl and the engine's URL keep their previous values.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "setURL():url is empty or null");
        } else {
            mUrl = url; 
            mUiplayer.setPullUrl(url);
            Log.w(TAG, "setURL():setURL ok:" + url);
        }
    }

    @Override
    public void setMaxBufferingTime(int time) {
        if (mUiplayer == null) {
            Log.e(TAG, "setMaxBufferingTime(), invalid player.");
            return;
        }
        // A time of zero or less is only logged, and the engine keeps its current maximum cache
        // time.
        if (time <= 0) {
            Log.w(TAG, "setMaxBufferingTime():illegal value");
        } else {
            Log.i(TAG, "setMaxBufferingTime = " + time);
            mUiplayer.setMaxCacheTime(time);
        }
    }

    @Override
    public void setPresentTime(int time) {
        if (mUiplayer == null) {
            Log.e(TAG, "setPresentTime(), invalid player.");
            return;
        }
        // Present time maps to the engine's minimum cache time, and a time of zero or less is
        // ignored in the same way.
        if (time <= 0) {
            Log.w(TAG, "SetPresentTime():illegal value");
        } else {
            Log.i(TAG, "SetPresentTime = " + time);
            mUiplayer.setMinCacheTime(time);
        }
    }

    @Override
    public void play() {
        if (mUiplayer == null) {
            Log.e(TAG, "play(), invalid player.");
            return;
        }

        Log.w(TAG, "mCurrentState = " + mCurrentState);
        // States 1 and 3 to 8 restart the stream: the engine is stopped, then played. States 0 and
        // 2 just play. With no status listener registered, only errors update the state, so it can
        // stay at 0 and play() never stops first until an error arrives.
        if (mCurrentState != STATE_STOP && mCurrentState != STATE_IDEL) {
            mUiplayer.stop();
        }
        mUiplayer.play();
        Log.w(TAG, "uiPlay()....");
    }

    @Override
    public void stop() {
        if (mUiplayer == null) {
            Log.e(TAG, "stop(), invalid player.");
            return;
        }
        // The state is not changed here; it becomes STATE_STOP only when the engine reports
        // onTsStop and that message is delivered.
        mUiplayer.stop();
        Log.w(TAG, "uiStop()......");
    }

    /**
     * After this every method only logs and returns, and a second call does nothing more.
     * Listeners are kept, and messages already queued are still delivered. The view no longer
     * reports its surface to the player.
     */
    public void destroy() {
        if (mUiplayer == null) {
            Log.e(TAG, "destroy(), invalid player.");
            return;
        }
        Log.i(TAG, "destory().......");
        if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(surfaceHolderListener);
        }
        mUiplayer.destory();
        mUiplayer = null;
    }

    @Override
    public void mute(boolean isMuted) {
        if (mUiplayer == null) {
            Log.e(TAG, "mute(), invalid player.");
            return;
        }
        // Unmuting always sets the volume field's fixed value rather than any level the engine had
        // before.
        if (isMuted) {
            mUiplayer.setVolume(0);
        } else {
            mUiplayer.setVolume(volume);
        }
        // The flag is stored only after the engine call, so after destroy it keeps its last value.
        // Before the first call it reads false without the engine having been told.
        this.isMuted = isMuted;
    }

    @Override
    public boolean isMuted() {
        return isMuted;
    }

    @Override
    public boolean isPlaying() {
        if (mUiplayer == null) {
            Log.e(TAG, "isPlaying(), invalid player.");
            return false;
        }
        // The engine is asked directly rather than consulting mCurrentState, so the answer does
        // not depend on listeners being registered.
        return mUiplayer.IsPlaying();
    }

    @Override
    public PlayMediaStatistics[] getStatistics() {
        if (mUiplayer == null) {
            Log.e(TAG, "PlayMediaStatistics(), invalid player.");
            // After destroy the result is null, so callers must check for it before indexing.
            return null;
        }
        return mUiplayer.GetStatistics();
    }

    @Override
    public void setClearWindowWhenStop(boolean clear) {
        // The flag is stored before the guard, so it survives even when no engine is present and
        // is reapplied by surfaceCreated.
        m_clearWhenstop=clear;
        if (mUiplayer == null) {
            Log.e(TAG, "PlayMediaStatistics(), invalid player.");
            return;
        }
        mUiplayer.SetClearWindowWhenStop(clear);
    }
}
