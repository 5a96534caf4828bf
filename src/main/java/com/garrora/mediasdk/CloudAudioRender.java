/*
 * Plays PCM audio pulled from a native instance through an Android AudioTrack on a dedicated
 * thread. open() sizes and creates the track, start() launches run() on a new thread, stop() ends
 * the loop and waits for it, and close() stops and then releases the track, so open must succeed
 * before start. The render loop asks renderFrame for one frame at a time, copies it into a ring
 * buffer and drains that buffer to the track in fixed chunks sized to the device's preferred
 * buffer. The isRunning and isStopped flags form the handshake between the controlling thread and
 * the render thread.
 */
package com.garrora.mediasdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class CloudAudioRender implements Runnable {

    private static final String TAG = "CloudAudioRender";

    private int mSampleRate;
    private int mChannelCount;
    private int mBytePerSample;
    /**
     * Frames per native render call, as passed to open(); with the channel count and byte width it
     * gives mSampleBufferSize.
     */
    private int mSamplePerFrame;

    /**
     * mSampleBufferSize is the byte size of each renderFrame call and of the sampleBuffer array;
     * mWriteChunkSize is the byte size of each drained block, based on the device frame count
     * rather than the caller's.
     */
    private int mSampleBufferSize;
    private int mWriteChunkSize;

    /**
     * Device-reported output frames per buffer, or 256 when it cannot be read; used only to derive
     * mWriteChunkSize.
     */
    private int framesPerBufferInt;

    /**
     * stop() clears isRunning to end the render loop; isStopped starts true, start() sets it
     * false, and run() sets it true again on exit, so stop() can tell when the loop has left.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final AtomicBoolean isStopped = new AtomicBoolean(true);
    /**
     * Stream type used both for the AudioTrack and for the audio focus request; open() limits it
     * to music or voice call.
     */
    private int mMode;

    private Thread mRenderThread = null;

    public static native void InitJni();

    // SETUP
    private AudioTrack mAudioTrack = null;
    /**
     * Only logs focus changes; playback is neither paused nor ducked on loss.
     */
    private OnAudioFocusChangeListener audioFocusChangeListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {
                Log.e(TAG, "AudioManager.AUDIOFOCUS_LOSS");
            } else if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange) {
                Log.e(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
            } else if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK == focusChange) {
                Log.e(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            } else if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
                Log.e(TAG, "AudioManager.AUDIOFOCUS_GAIN");
            }
        }
    };

    /**
     * Handle passed to every renderFrame call so the native side knows which instance to read
     * from.
     */
    private long mNativeInstance = 0;

    public CloudAudioRender(long nativeInstance) {
        mNativeInstance = nativeInstance;
    }

    /**
     * Returns 0 on success and -1 when the AudioTrack fails to initialize; on failure mAudioTrack
     * stays null, and run() uses it without a check, so start() must not follow a failed open().
     */
    public int open(int samplerate, int channel, int bytepersample, int framesperbuffer, int streamtype) {
        Log.d(TAG, "open ========== enter");
        Log.d(TAG, "open ========== stream type " + streamtype);

        // android 4.2.2 system version check
        // AudioManager.getProperty exists only from API 17. On older devices, or when the property
        // is missing or unparsable, framesPerBufferInt stays 0 and falls back to 256 below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                AudioManager am = (AudioManager) APP.getContext().getSystemService(Context.AUDIO_SERVICE);
                String value = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                if (value != null) {
                    framesPerBufferInt = Integer.parseInt(value);
                }
            } catch (Exception e) {
                framesPerBufferInt = 0;
                e.printStackTrace();
            }
            Log.d(TAG, "framesPerBuffer size ========== " + framesPerBufferInt);
        }
        if (framesPerBufferInt == 0) {
            framesPerBufferInt = 256;
        }
        mMode = streamtype;
        mSampleRate = samplerate;
        mChannelCount = channel;
        mBytePerSample = bytepersample;
        mSamplePerFrame = framesperbuffer;

        // Any channel value other than 2 is treated as mono, and any byte width other than 2 as
        // 8-bit PCM.
        int channelConfig = (channel == 2) ?
                AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = (bytepersample == 2) ?
                AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(samplerate, channelConfig, audioFormat);
        int bufferSize;

        Log.v(TAG, "Audio record: wanted " + ((channel == 2) ? "stereo" : "mono") + " "
                + ((bytepersample == 2) ? "16-bit" : "8-bit") + " " + (samplerate / 1000.0f) + "kHz, "
                + framesperbuffer + " frames buffer");

        // Worked sizes for 480 frames per buffer, mono, 16-bit, with a 256-frame device burst:
        // mSampleBufferSize = 480*1*2 = 960 bytes per native frame, and mWriteChunkSize =
        // 256*1*2 = 512 bytes per write.
        mSampleBufferSize = mSamplePerFrame * mChannelCount * mBytePerSample;
        mWriteChunkSize = framesPerBufferInt * mChannelCount * mBytePerSample;

        // The track buffer holds at least two write chunks, so one chunk can be queued while
        // another plays; with the 512-byte chunk above, a platform minimum below 1024 is raised to
        // 1024.
        bufferSize = minBufferSize < mWriteChunkSize << 1 ?
                mWriteChunkSize << 1 : minBufferSize;

        // Any other stream type, such as STREAM_RING, is replaced by STREAM_MUSIC.
        if (mMode != AudioManager.STREAM_MUSIC && mMode != AudioManager.STREAM_VOICE_CALL) {
            mMode = AudioManager.STREAM_MUSIC;
        }

        mAudioTrack = new AudioTrack(
                mMode,
                samplerate,
                channelConfig,
                audioFormat,
                bufferSize,
                AudioTrack.MODE_STREAM);

        // On failure the half-built track is released at once so its native resources are not
        // held.
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "Failed during initialization of AudioRecord");
            mAudioTrack.release();
            mAudioTrack = null;
            return -1;
        }

        Log.v(TAG, "Audio record: got "
                + ((mAudioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " "
                + ((mAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit"
                : "8-bit") + " " + (mAudioTrack.getSampleRate() / 1000.0f) + "kHz, "
                + mSamplePerFrame + " frames buffer");
        Log.d(TAG, "open ========== exit");
        return 0;
    }

    public void start() {
        Log.d(TAG, "start ========== enter");
        // compareAndSet makes start() a no-op while running, so only one render thread exists;
        // isStopped is cleared before the thread starts so that an immediate stop() still waits
        // for it.
        if (isRunning.compareAndSet(false, true)) {
            isStopped.set(false);
            mRenderThread = new Thread(this);
            mRenderThread.start();
        }
        Log.d(TAG, "start ========== exit");
    }

    public void stop() {
        Log.d(TAG, "stop ========== enter");
        // Only the call that flips isRunning from true to false waits; it polls isStopped in 1 ms
        // waits until run() has left its loop.
        if (isRunning.compareAndSet(true, false)) {
            while (!isStopped.get()) {
                synchronized (isRunning) {
                    try {
                        isRunning.wait(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // Joining also waits for the focus release and AudioTrack.stop() that run()
                // performs after setting isStopped, so close() never releases the track while it
                // is still being stopped.
                mRenderThread.join();
                mRenderThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "stop ========== exit");
    }

    public void close() {
        Log.d(TAG, "close ========== enter");

        // stop() comes first so the render thread is finished with mAudioTrack before it is
        // released.
        stop();
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        Log.d(TAG, "close ========== exit");
    }

    @Override
    public void run() {

        // Urgent audio priority lowers the chance of the thread being delayed long enough to
        // starve the track.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        int result;
        AudioManager am = (AudioManager) APP.getContext().getSystemService(Context.AUDIO_SERVICE);
        result = am.requestAudioFocus(audioFocusChangeListener, mMode, AudioManager.AUDIOFOCUS_GAIN);
        // The focus result is only logged; playback continues whether or not focus was granted.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
            Log.e(TAG, "AudioManager.AUDIOFOCUS_REQUEST_GRANTED");
        } else {
            Log.e(TAG, "AudioManager.AUDIOFOCUS_REQUEST_FAILED");
        }

        byte[] sampleBuffer = new byte[mSampleBufferSize];

        // With the 960-byte frame and 512-byte chunk from open(), numFrames = (int)(960/512)+1 = 2
        // and cacheBufferSize = (512*2)<<1 = 2048. Because the ring is a multiple of
        // mWriteChunkSize and readPos moves in whole chunks, a chunk read at readPos never crosses
        // the ring end.
        int numFrames = (int) ((float) mSampleBufferSize / mWriteChunkSize) + 1;
        int cacheBufferSize = mWriteChunkSize * numFrames << 1;
        byte[] cacheBuffer = new byte[cacheBufferSize];

        // The stream type is read back from the track only for logging.
        final int baseStreamType = mAudioTrack.getStreamType();
        TALLog.debug("AECPARAM: AudioTrack StreamType=" + baseStreamType);
        int writePos = 0;
        int remains = 0;
        int readPos = 0;
        Log.d(TAG, "cacheBufferSize: " + cacheBufferSize + "  " + cacheBufferSize / mWriteChunkSize);
        // Playback starts before the first write, so the track plays data as soon as the loop
        // delivers it.
        mAudioTrack.play();
        while (isRunning.get()) {
            // Fills sampleBuffer with the next frame produced by the native instance.
            renderFrame(sampleBuffer, sampleBuffer.length, mNativeInstance);
            // copy the rendered frame into the ring buffer, wrapping around at its end
            int spaceToEnd = cacheBufferSize - writePos;
            if (spaceToEnd >= sampleBuffer.length) {
                System.arraycopy(sampleBuffer, 0, cacheBuffer, writePos, sampleBuffer.length);
            } else {
                System.arraycopy(sampleBuffer, 0, cacheBuffer, writePos, spaceToEnd);
                System.arraycopy(sampleBuffer, spaceToEnd, cacheBuffer, 0, sampleBuffer.length - spaceToEnd);
            }
            remains += sampleBuffer.length;
            writePos += sampleBuffer.length;
            // Example: writePos 1536 plus a 960-byte frame gives 2496, which wraps to 448,
            // matching the 448 bytes copied to the ring start.
            if (writePos >= cacheBufferSize) {
                writePos = writePos - cacheBufferSize;
            }

            // Drains whole chunks only; fewer than mWriteChunkSize bytes stay for the next
            // frame. Unread data stays below chunk plus frame size, which is smaller than the
            // ring, so writes never overtake reads.
            while (remains >= mWriteChunkSize) {
                // pos tracks how much of the current chunk the track has accepted, because a
                // streaming write may take fewer bytes than offered.
                int pos = 0;
                result = 0;
                while (pos < mWriteChunkSize) {
                    result = mAudioTrack.write(cacheBuffer, readPos + pos, mWriteChunkSize - pos);
                    // A positive result advances within the chunk; zero means the track took
                    // nothing, so the thread sleeps 1 ms and retries; a negative error code gives
                    // up the rest of this chunk.
                    if (result > 0) {
                        pos += result;
                    } else if (result == 0) {
                        try {
                            Log.w(TAG, "AudioTrack.write sleep");
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        Log.w(TAG, "AudioTrack.write failed " + result);
                        break;
                    }
                }
                // The chunk counts as consumed even if the write loop broke on an error, so the
                // ring keeps moving and the next chunk is tried.
                remains -= mWriteChunkSize;
                readPos += mWriteChunkSize;
                if (readPos >= cacheBufferSize) {
                    readPos = readPos - cacheBufferSize;
                }
            }
        }

        // Setting isStopped releases the polling loop in stop(); the focus release and track stop
        // below still finish before the join in stop() returns.
        isStopped.set(true);
        am.abandonAudioFocus(audioFocusChangeListener);

        Log.d(TAG, TAG + " ============>>>>>>>>>>>>>> exit");
        if (mAudioTrack != null) {
            mAudioTrack.stop();
        }
    }

    /**
     * Fills buffer with length bytes of audio for the given native instance; run() ignores its
     * return value.
     */
    private native int renderFrame(byte[] buffer, int length, long nativeInstance);
}
