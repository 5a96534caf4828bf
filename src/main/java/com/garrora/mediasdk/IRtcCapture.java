package com.garrora.mediasdk;

import android.view.SurfaceView;

/**
 * Camera and microphone capture that previews locally and pushes one RTC stream. Listeners are
 * called on the thread that created the capture.
 */
public interface IRtcCapture {

    void addStatusChangedListener(CaptureCommon.OnStatusChangedListener listener);

    void removeAllStatusChangedListeners();

    /**
     * Follows the device's orientation so the pushed picture stays upright.
     */
    void enableDetectDirectionChange();

    /**
     * 0 = back camera, 1 = front camera.
     */
    void setCameraPosition(int position);

    void setMirror(boolean mirror);

    void setCameraResolution(int width, int height);

    void setEncodeResolution(int width, int height, int fps);

    void setPreviewView(SurfaceView surfaceView);

    void startPreview();

    void stopPreview();

    void setPushStreamId(String streamId);

    void startPush();

    void stopPush();

    void muteAudio(boolean mute);

    void muteVideo(boolean mute);

    CaptureMediaStatistics[] getStatistics();

    int getRealTimeVolumeLevel();

    void destory();
}
