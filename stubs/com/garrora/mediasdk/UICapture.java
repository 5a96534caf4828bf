// Stand-in for the native media engine's capture and push side (can't be had here): it opens no
// camera or microphone and encodes nothing; pushing sends the stream to the relay named by the
// wcr.server setting as one open HTTP PUT body to <wcr.server>/rtc/<stream id>: an FLV header and its
// onMetaData tag (width, height, frame rate), then a video tag (with no data) for each frame at the
// frame rate set, for as long as it pushes; stopping ends the body, and with it the stream. The
// statistics are what was sent, and the engine's events are reported through the callback.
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
    private volatile Thread mPusher;
    private volatile long mSentBytes;
    private volatile int mSentFrames;
    private long mStatTime;
    private long mStatBytes;
    private int mStatFrames;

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
        if (mPusher != null) {
            stopPush();
        }
        final String url = relayUrl();
        final byte[] header = flvHeader();
        final int fps;
        synchronized (this) {
            fps = mFps;
            mSentBytes = 0;
            mSentFrames = 0;
            mStatTime = System.nanoTime();
            mStatBytes = 0;
            mStatFrames = 0;
        }
        Thread pusher = new Thread("UICapture") {
            @Override
            public void run() {
                if (url == null) {
                    TALLog.debug("push: no relay or stream id");
                    return;
                }
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    c.setRequestMethod("PUT");
                    c.setDoOutput(true);
                    c.setChunkedStreamingMode(0);
                    c.setRequestProperty("Content-Type", "video/x-flv");
                    try (OutputStream out = c.getOutputStream()) {
                        send(out, header);
                        mCallback.onEvent(EVENT_PUBLISH_STARTED, 0);
                        long start = System.nanoTime();
                        try {
                            if (fps <= 0) {
                                // no frame rate, no frames: the head alone until stopped
                                Thread.sleep(Long.MAX_VALUE);
                            }
                            for (long frame = 1; ; frame++) {
                                long ms = frame * 1000 / fps;
                                long wait = start + ms * 1000000 - System.nanoTime();
                                if (wait > 0) {
                                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                                }
                                send(out, videoTag(ms));
                                mSentFrames++;
                            }
                        } catch (InterruptedException e) {
                            // stopPush: the body ends here
                        }
                    }
                    int code = c.getResponseCode();
                    if (code / 100 != 2) {
                        TALLog.debug("push " + url + ": HTTP " + code);
                    }
                } catch (IOException e) {
                    TALLog.debug("push " + url + ": " + e);
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
        };
        mPusher = pusher;
        pusher.start();
    }

    public void stopPush() {
        Thread pusher = mPusher;
        mPusher = null;
        if (pusher == null) {
            return;
        }
        pusher.interrupt();
        try {
            pusher.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Figures since the previous call (or since startPush()), from what was sent. Sent over TCP:
     * nothing is lost; no jitter is measured.
     */
    public synchronized CaptureMediaStatistics[] GetStatistics() {
        CaptureMediaStatistics stats = new CaptureMediaStatistics();
        long now = System.nanoTime();
        long elapsedMs = (now - mStatTime) / 1000000;
        long bytes = mSentBytes;
        int frames = mSentFrames;
        if (elapsedMs > 0) {
            stats.v.codecBitRate = (int) ((bytes - mStatBytes) * 8 / elapsedMs);
            stats.v.codecFrameRate = (int) ((frames - mStatFrames) * 1000L / elapsedMs);
        }
        mStatTime = now;
        mStatBytes = bytes;
        mStatFrames = frames;
        return new CaptureMediaStatistics[]{stats};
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

    private void send(OutputStream out, byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
        mSentBytes += bytes.length;
    }

    /**
     * One frame: a video tag stamped ms after the push began, with no data (nothing is encoded),
     * then its size.
     */
    private static byte[] videoTag(long ms) {
        return new byte[]{9, 0, 0, 0, (byte) (ms >> 16), (byte) (ms >> 8), (byte) ms, (byte) (ms >> 24), 0, 0, 0, 0, 0, 0, 11};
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
