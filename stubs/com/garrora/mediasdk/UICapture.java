// Stand-in for the native media engine's capture and push side (can't be had here): it opens no
// camera or microphone and sends no frames; pushing announces the stream to the relay named by the
// wcr.server setting (HTTP PUT of an FLV header and its onMetaData tag: width, height, frame rate
// to <wcr.server>/rtc/<stream id>), stopping removes it (DELETE), and the engine's events are
// reported through the callback.
package com.garrora.mediasdk;

import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UICapture {

    public interface ICaptureCallback {
        void onEvent(int event, int error);
    }

    private static final int EVENT_PUBLISH_STARTED = 1;

    private final ICaptureCallback mCallback;
    private Surface mSurface;
    private int mCameraPosition;
    private boolean mMirror;
    private int mCameraWidth;
    private int mCameraHeight;
    private int mRotate;
    private int mWidth;
    private int mHeight;
    private int mFps;
    private boolean mPreviewing;
    private boolean mAudioMuted;
    private boolean mVideoMuted;
    private String mStreamId;
    private volatile String mPublished;

    public UICapture(ICaptureCallback cb) {
        mCallback = cb;
    }

    public synchronized void setPreviewSurface(Surface surface) {
        mSurface = surface;
    }

    public synchronized void setCamera(int position, boolean mirror, int width, int height) {
        mCameraPosition = position;
        mMirror = mirror;
        mCameraWidth = width;
        mCameraHeight = height;
    }

    public synchronized void setRotate(int degrees) {
        mRotate = degrees;
    }

    public synchronized void setEncodeResolution(int width, int height, int fps) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
    }

    public synchronized void startPreview() {
        mPreviewing = true;
    }

    public synchronized void stopPreview() {
        mPreviewing = false;
    }

    public synchronized void setPushStreamId(String streamId) {
        mStreamId = streamId;
    }

    public synchronized void muteAudio(boolean mute) {
        mAudioMuted = mute;
    }

    public synchronized void muteVideo(boolean mute) {
        mVideoMuted = mute;
    }

    public void startPush() {
        final String url = relayUrl();
        final byte[] header = flvHeader();
        new Thread("UICapture") {
            @Override
            public void run() {
                if (url == null) {
                    TALLog.debug("push: no relay or stream id");
                    return;
                }
                try {
                    int code = request(url, "PUT", header);
                    if (code / 100 == 2) {
                        mPublished = url;
                        mCallback.onEvent(EVENT_PUBLISH_STARTED, 0);
                    } else {
                        TALLog.debug("push " + url + ": HTTP " + code);
                    }
                } catch (IOException e) {
                    TALLog.debug("push " + url + ": " + e);
                }
            }
        }.start();
    }

    public void stopPush() {
        final String url = mPublished;
        mPublished = null;
        if (url == null) {
            return;
        }
        Thread thread = new Thread("UICapture") {
            @Override
            public void run() {
                try {
                    request(url, "DELETE", null);
                } catch (IOException e) {
                    TALLog.debug("stop push " + url + ": " + e);
                }
            }
        };
        thread.start();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * No frames are encoded or sent: every figure is 0.
     */
    public CaptureMediaStatistics[] GetStatistics() {
        return new CaptureMediaStatistics[]{new CaptureMediaStatistics()};
    }

    /**
     * No microphone is opened, so there is no sound level to measure.
     */
    public int getRealTimeVolumeLevel() {
        return 0;
    }

    public void destory() {
        stopPush();
        stopPreview();
    }

    private synchronized String relayUrl() {
        String relay = System.getProperty("wcr.server");
        return relay == null || mStreamId == null ? null : relay + "/rtc/" + mStreamId;
    }

    private static int request(String url, String method, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "video/x-flv");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /**
     * "FLV" header (video and audio), then one script tag: onMetaData with width, height and
     * framerate.
     */
    private synchronized byte[] flvHeader() {
        try {
            ByteArrayOutputStream meta = new ByteArrayOutputStream();
            DataOutputStream m = new DataOutputStream(meta);
            m.writeByte(2);
            m.writeUTF("onMetaData");
            m.writeByte(8);
            m.writeInt(3);
            amfNumber(m, "width", mWidth);
            amfNumber(m, "height", mHeight);
            amfNumber(m, "framerate", mFps);
            m.writeShort(0);
            m.writeByte(9);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9});
            out.writeInt(0);
            out.writeByte(18);
            int size = meta.size();
            out.write(new byte[]{(byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0, 0, 0, 0, 0});
            out.write(meta.toByteArray());
            out.writeInt(11 + size);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void amfNumber(DataOutputStream out, String key, double value) throws IOException {
        out.writeUTF(key);
        out.writeByte(0);
        out.writeDouble(value);
    }
}
