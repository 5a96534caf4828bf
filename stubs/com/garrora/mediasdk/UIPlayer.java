// Stand-in for the native media engine's pull player (can't be had here): it opens the stream it
// is given over HTTP, reads it (FLV tags when the stream is FLV, for the video size and the frame
// rate) and reports the engine's callbacks in their order; it decodes and draws nothing.
package com.garrora.mediasdk;

import android.view.Surface;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class UIPlayer {

    public interface IPlayerCallback {
        void onTsStart();

        void onTsStop();

        void onStartBuffer();

        void onStopBuffer();

        void onNetworkConnected();

        void onStreamNotReady();

        void onFirstPacket();

        void onVideoSize(int width, int height);

        void onEndOfSource();

        void onError(int code);
    }

    // live (URL) player codes
    private static final int LIVE_BAD_STREAM = 1;
    private static final int LIVE_CONNECT_STREAM_FAILED = 2;
    // RTC (stream id) player codes
    private static final int RTC_BAD_NETWORK = 2;
    private static final int RTC_SCHEDULE_SERVER = 3;
    private static final int RTC_RELAY_SERVER = 4;

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int DEFAULT_STALL_MS = 1000;
    private static final int NOT_READY_RETRY_MS = 1000;

    private final int mMode;
    private final IPlayerCallback mCallback;
    private String mUrl;
    private String mStreamId;
    private Surface mSurface;
    private boolean mClearWhenStop;
    private int mMaxCacheTime;
    private int mMinCacheTime;
    private int mVolume = 999;
    private boolean mAudioOnly;
    private Session mSession;
    private long mStatTime;
    private long mStatBytes;
    private int mStatFrames;

    /**
     * mode 0 = RTC player (stream id), 1 = live player (URL).
     */
    public UIPlayer(int mode, IPlayerCallback cb) {
        mMode = mode;
        mCallback = cb;
    }

    public synchronized void setPreviewSurface(Surface surface) {
        mSurface = surface;
    }

    public synchronized void SetClearWindowWhenStop(boolean clear) {
        mClearWhenStop = clear;
    }

    public synchronized void setPullUrl(String url) {
        mUrl = url;
    }

    public synchronized void setPullStreamId(String streamId) {
        mStreamId = streamId;
    }

    /**
     * Kept only: nothing is decoded, so no cache is held to bound.
     */
    public synchronized void setMaxCacheTime(int ms) {
        mMaxCacheTime = ms;
    }

    /**
     * A gap in the data longer than this (ms) empties the presented cache: buffering starts.
     */
    public synchronized void setMinCacheTime(int ms) {
        mMinCacheTime = ms;
    }

    public synchronized void setVolume(int volume) {
        mVolume = volume;
    }

    public synchronized void controlPullAudioOnly(boolean audioOnly) {
        mAudioOnly = audioOnly;
    }

    /**
     * Nothing is decoded, so there is no sound level to measure.
     */
    public int getRealTimeVolumeLevel() {
        return 0;
    }

    public synchronized void play() {
        if (mSession != null) {
            stop();
        }
        String url;
        if (mMode == 1) {
            url = mUrl;
        } else {
            // the RTC engine finds the stream on its relay, given by the wcr.server setting
            String relay = System.getProperty("wcr.server");
            url = relay == null || mStreamId == null ? null : relay + "/rtc/" + mStreamId;
        }
        mStatTime = System.nanoTime();
        mStatBytes = 0;
        mStatFrames = 0;
        mSession = new Session(url, mMinCacheTime > 0 ? mMinCacheTime : DEFAULT_STALL_MS);
        mSession.start();
    }

    public void stop() {
        Session session;
        synchronized (this) {
            session = mSession;
            mSession = null;
        }
        if (session == null) {
            return;
        }
        session.close();
        try {
            session.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mCallback.onTsStop();
    }

    public void destory() {
        stop();
    }

    public synchronized boolean IsPlaying() {
        return mSession != null && mSession.playing;
    }

    /**
     * Figures since the previous call (or since play()).
     */
    public synchronized PlayMediaStatistics[] GetStatistics() {
        PlayMediaStatistics stats = new PlayMediaStatistics();
        Session session = mSession;
        if (session != null) {
            long now = System.nanoTime();
            long elapsedMs = (now - mStatTime) / 1000000;
            if (elapsedMs > 0) {
                stats.v.codecBitRate = (int) ((session.bytes - mStatBytes) * 8 / elapsedMs);
                stats.v.codecFrameRate = (int) ((session.frames - mStatFrames) * 1000L / elapsedMs);
            }
            // delivered over TCP: nothing is lost
            stats.v.pktLostRate = 0;
            stats.v.jitter = (int) session.jitterMs;
            mStatTime = now;
            mStatBytes = session.bytes;
            mStatFrames = session.frames;
        }
        return new PlayMediaStatistics[]{stats};
    }

    private class Session extends Thread {
        private final String url;
        private final int stallMs;
        private volatile boolean stopped;
        private volatile boolean playing;
        private volatile HttpURLConnection connection;
        private volatile long bytes;
        private volatile int frames;
        private volatile double jitterMs;
        private long lastReadNanos;
        private long lastGapNanos;

        Session(String url, int stallMs) {
            super("UIPlayer");
            this.url = url;
            this.stallMs = stallMs;
        }

        void close() {
            stopped = true;
            interrupt();
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            if (!stopped) {
                mCallback.onStartBuffer();
            }
            if (url == null) {
                error(mMode == 1 ? LIVE_CONNECT_STREAM_FAILED : RTC_SCHEDULE_SERVER);
                return;
            }
            boolean notReadyReported = false;
            while (!stopped) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    connection = c;
                    c.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    c.setReadTimeout(stallMs);
                    int code = c.getResponseCode();
                    if (code == HttpURLConnection.HTTP_NOT_FOUND && mMode == 0) {
                        // not published yet: ask the relay again
                        c.disconnect();
                        if (!notReadyReported && !stopped) {
                            notReadyReported = true;
                            mCallback.onStreamNotReady();
                        }
                        Thread.sleep(NOT_READY_RETRY_MS);
                        continue;
                    }
                    if (code != HttpURLConnection.HTTP_OK) {
                        error(mMode == 1 ? LIVE_CONNECT_STREAM_FAILED : RTC_RELAY_SERVER);
                        return;
                    }
                    if (stopped) {
                        return;
                    }
                    mCallback.onNetworkConnected();
                    read(c.getInputStream());
                    return;
                } catch (InterruptedException e) {
                    return;
                } catch (IOException e) {
                    if (playing) {
                        error(mMode == 1 ? LIVE_CONNECT_STREAM_FAILED : RTC_BAD_NETWORK);
                    } else {
                        error(mMode == 1 ? LIVE_CONNECT_STREAM_FAILED : RTC_RELAY_SERVER);
                    }
                    return;
                }
            }
        }

        private void error(int code) {
            playing = false;
            if (!stopped) {
                mCallback.onError(code);
            }
        }

        private void read(InputStream raw) throws IOException {
            PushbackInputStream in = new PushbackInputStream(new StallWatch(raw), 1);
            int first = in.read();
            if (first < 0) {
                error(mMode == 1 ? LIVE_BAD_STREAM : RTC_BAD_NETWORK);
                return;
            }
            in.unread(first);
            if (stopped) {
                return;
            }
            playing = true;
            mCallback.onFirstPacket();
            mCallback.onStopBuffer();
            mCallback.onTsStart();
            DataInputStream din = new DataInputStream(in);
            try {
                byte[] head = new byte[9];
                din.readFully(head);
                if (head[0] == 'F' && head[1] == 'L' && head[2] == 'V') {
                    readFlvTags(din, head);
                } else {
                    byte[] buf = new byte[8192];
                    while (din.read(buf) >= 0) {
                    }
                }
            } catch (EOFException e) {
                // the stream ended inside a tag
            }
            playing = false;
            if (!stopped) {
                mCallback.onEndOfSource();
            }
        }

        /**
         * FLV: a header, then tags (type, 3-byte size, timestamp, stream id, body), each followed
         * by its size. Video tags are frames; the script tag "onMetaData" holds the video size.
         */
        private void readFlvTags(DataInputStream din, byte[] head) throws IOException {
            int dataOffset = ((head[5] & 0xff) << 24) | ((head[6] & 0xff) << 16) | ((head[7] & 0xff) << 8) | (head[8] & 0xff);
            din.skipBytes(dataOffset - 9);
            boolean sizeReported = false;
            while (true) {
                din.readInt();
                int type = din.read();
                if (type < 0) {
                    return;
                }
                int size = (din.readUnsignedByte() << 16) | (din.readUnsignedByte() << 8) | din.readUnsignedByte();
                din.skipBytes(7);
                byte[] body = new byte[size];
                din.readFully(body);
                if (type == 9) {
                    frames++;
                } else if (type == 18 && !sizeReported) {
                    int width = (int) amfNumber(body, "width");
                    int height = (int) amfNumber(body, "height");
                    if (width > 0 && height > 0 && !stopped) {
                        sizeReported = true;
                        mCallback.onVideoSize(width, height);
                    }
                }
            }
        }

        /**
         * Counts what arrives and tells the player when the data stops (buffering) and comes
         * again.
         */
        private class StallWatch extends FilterInputStream {
            private boolean stalled;

            StallWatch(InputStream in) {
                super(in);
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (true) {
                    try {
                        int n = super.read(b, off, len);
                        arrived(n);
                        if (stalled) {
                            stalled = false;
                            if (playing && !stopped) {
                                mCallback.onStopBuffer();
                            }
                        }
                        return n;
                    } catch (SocketTimeoutException e) {
                        if (stopped) {
                            throw e;
                        }
                        if (!stalled) {
                            stalled = true;
                            if (playing) {
                                mCallback.onStartBuffer();
                            }
                        }
                    }
                }
            }

            private void arrived(int n) {
                if (n <= 0) {
                    return;
                }
                bytes += n;
                long now = System.nanoTime();
                if (lastReadNanos != 0) {
                    long gap = now - lastReadNanos;
                    // smoothed change of the gap between arrivals, as RTP measures jitter
                    jitterMs += (Math.abs(gap - lastGapNanos) / 1e6 - jitterMs) / 16;
                    lastGapNanos = gap;
                }
                lastReadNanos = now;
            }
        }
    }

    /**
     * The AMF0 number stored under key in a script tag body, or 0.
     */
    private static double amfNumber(byte[] body, String key) {
        byte[] k = key.getBytes();
        outer:
        for (int i = 2; i + k.length + 9 <= body.length; i++) {
            if (body[i - 2] != 0 || body[i - 1] != k.length) {
                continue;
            }
            for (int j = 0; j < k.length; j++) {
                if (body[i + j] != k[j]) {
                    continue outer;
                }
            }
            int p = i + k.length;
            if (body[p] != 0) {
                continue;
            }
            long bits = 0;
            for (int j = 1; j <= 8; j++) {
                bits = (bits << 8) | (body[p + j] & 0xff);
            }
            return Double.longBitsToDouble(bits);
        }
        return 0;
    }
}
