/*
 * Engine events reach this class through the ICaptureCallback handed to UICapture. They are posted
 * as Messages (what = event, arg1 = error) to a Handler bound to the creating thread's Looper, and
 * passed there to each registered OnStatusChangedListener. Camera position, mirror and capture
 * resolution live in fields and are sent together by applyCamera, so each of those setters
 * re-sends all four values, with any never set going out as 0 or false. Every other call checks
 * mUiCapture first, and destory() sets it to null.
 */
package com.garrora.mediasdk;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import java.util.HashSet;

/**
 * Wraps the engine's UICapture and relays its events to listeners on the thread that created the
 * capture. After destory(), calls only log and return.
 */
class TalRtcCapture implements IRtcCapture {
    private static final String TAG = "TalRtcCapture";

    private UICapture mUiCapture;
    private final HashSet<CaptureCommon.OnStatusChangedListener> mOnStatusChangedListeners = new HashSet<>();
    private int mCameraPosition;
    private boolean mMirror;
    private int mCameraWidth;
    private int mCameraHeight;

    /**
     * Built with the Handler(Callback) constructor, so it takes the Looper of the thread running
     * the constructor, and construction throws on a thread that has none.
     */
    private final Handler m_MessageDispatch = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The int code is mapped back to a CaptureEvent; the error code set by onEvent below
            // travels in arg1.
            CaptureCommon.CaptureEvent event = CaptureCommon.CaptureEvent.fromInteger(msg.what);
            for (CaptureCommon.OnStatusChangedListener listener : mOnStatusChangedListeners) {
                listener.OnCaptureEvent(event, msg.arg1);
            }
            // Returning false lets Handler go on to its own handleMessage, which is not overridden
            // here and does nothing.
            return false;
        }
    });

    TalRtcCapture() {
        mUiCapture = new UICapture(new UICapture.ICaptureCallback() {
            @Override
            public void onEvent(int event, int error) {
                Log.w(TAG, "onEvent(" + event + ", " + error + ")");
                // Posting instead of calling the listeners directly makes them run on the
                // creator's thread, whatever thread delivers the callback; arg2 is unused.
                m_MessageDispatch.obtainMessage(event, error, 0).sendToTarget();
            }
        });
    }

    @Override
    public void addStatusChangedListener(CaptureCommon.OnStatusChangedListener listener) {
        // Because this is a set, adding the same listener twice keeps one entry and one call per
        // event; the order in which listeners are called is not defined.
        mOnStatusChangedListeners.add(listener);
    }

    @Override
    public void removeAllStatusChangedListeners() {
        mOnStatusChangedListeners.clear();
    }

    /**
     * Needs TALMediaFactory.initMedia first: the direction comes from APP's orientation watcher.
     */
    @Override
    public void enableDetectDirectionChange() {
        // Each direction change, one of 0, 90, 180 or 270, is passed to setRotate; once the
        // capture is destroyed, the change is dropped.
        APP.getInstance().setScreenDirectionListener(new TALOrientationEventListener.ScreenDirectionChangedListener() {
            @Override
            public void onScreenDirectionChanged(int orientation) {
                if (mUiCapture != null) {
                    mUiCapture.setRotate(orientation);
                }
            }
        });
    }

    @Override
    public void setCameraPosition(int position) {
        mCameraPosition = position;
        // Example: setCameraPosition(1) as the first camera call sends setCamera(1, false, 0, 0);
        // a later setMirror(true) then sends setCamera(1, true, 0, 0).
        applyCamera();
    }

    @Override
    public void setMirror(boolean mirror) {
        mMirror = mirror;
        applyCamera();
    }

    @Override
    public void setCameraResolution(int width, int height) {
        mCameraWidth = width;
        mCameraHeight = height;
        applyCamera();
    }

    private void applyCamera() {
        if (mUiCapture == null) {
            Log.e(TAG, "camera settings, invalid capture.");
            return;
        }
        mUiCapture.setCamera(mCameraPosition, mMirror, mCameraWidth, mCameraHeight);
    }

    @Override
    public void setEncodeResolution(int width, int height, int fps) {
        if (mUiCapture == null) {
            Log.e(TAG, "setEncodeResolution(), invalid capture.");
            return;
        }
        mUiCapture.setEncodeResolution(width, height, fps);
    }

    @Override
    public void setPreviewView(SurfaceView surfaceView) {
        if (mUiCapture == null) {
            Log.e(TAG, "setPreviewView(), invalid capture.");
            return;
        }
        // A null view passes a null surface to the engine; otherwise the holder's current Surface
        // is passed.
        mUiCapture.setPreviewSurface(surfaceView == null ? null : surfaceView.getHolder().getSurface());
    }

    @Override
    public void startPreview() {
        if (mUiCapture == null) {
            Log.e(TAG, "startPreview(), invalid capture.");
            return;
        }
        mUiCapture.startPreview();
    }

    @Override
    public void stopPreview() {
        if (mUiCapture == null) {
            Log.e(TAG, "stopPreview(), invalid capture.");
            return;
        }
        mUiCapture.stopPreview();
    }

    @Override
    public void setPushStreamId(String streamId) {
        if (mUiCapture == null) {
            Log.e(TAG, "setPushStreamId(), invalid capture.");
            return;
        }
        // An empty or null id is logged as a warning and never reaches the engine.
        if (TextUtils.isEmpty(streamId)) {
            Log.w(TAG, "setPushStreamId(): stream id is empty or null");
            return;
        }
        mUiCapture.setPushStreamId(streamId);
    }

    @Override
    public void startPush() {
        if (mUiCapture == null) {
            Log.e(TAG, "startPush(), invalid capture.");
            return;
        }
        mUiCapture.startPush();
    }

    @Override
    public void stopPush() {
        if (mUiCapture == null) {
            Log.e(TAG, "stopPush(), invalid capture.");
            return;
        }
        mUiCapture.stopPush();
    }

    @Override
    public void muteAudio(boolean mute) {
        if (mUiCapture == null) {
            Log.e(TAG, "muteAudio(), invalid capture.");
            return;
        }
        mUiCapture.muteAudio(mute);
    }

    @Override
    public void muteVideo(boolean mute) {
        if (mUiCapture == null) {
            Log.e(TAG, "muteVideo(), invalid capture.");
            return;
        }
        mUiCapture.muteVideo(mute);
    }

    @Override
    public CaptureMediaStatistics[] getStatistics() {
        if (mUiCapture == null) {
            Log.e(TAG, "getStatistics(), invalid capture.");
            // After destory() this returns null, and getRealTimeVolumeLevel returns 0, instead of
            // throwing.
            return null;
        }
        return mUiCapture.GetStatistics();
    }

    @Override
    public int getRealTimeVolumeLevel() {
        if (mUiCapture == null) {
            Log.e(TAG, "getRealTimeVolumeLevel(), invalid capture.");
            return 0;
        }
        return mUiCapture.getRealTimeVolumeLevel();
    }

    @Override
    public void destory() {
        if (mUiCapture == null) {
            Log.e(TAG, "destory(), invalid capture.");
            return;
        }
        mUiCapture.destory();
        // Clearing the field makes a second destory(), and every later call, log and return
        // instead of reaching the released UICapture.
        mUiCapture = null;
    }
}
