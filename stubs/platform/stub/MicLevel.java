// Part of the Zego and Agora SDK stand-ins (those SDKs can't be had here): the level of the local
// microphone while a stand-in captures, read from the device's AudioRecord.
package platform.stub;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class MicLevel {

    private static final int SAMPLE_RATE = 16000;

    private AudioRecord mRecord;
    private final short[] mBuffer = new short[SAMPLE_RATE / 10];

    public void start() {
        if (mRecord != null) {
            return;
        }
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), mBuffer.length * 2);
        try {
            mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            mRecord.startRecording();
        } catch (RuntimeException e) {
            // no microphone, or no permission for it: silent
            mRecord = null;
        }
    }

    public void stop() {
        if (mRecord != null) {
            mRecord.stop();
            mRecord.release();
            mRecord = null;
        }
    }

    /**
     * RMS of the samples waiting now, as 0..fullScale of full scale; 0 while not capturing.
     */
    public double read(int fullScale) {
        if (mRecord == null) {
            return 0;
        }
        int n = mRecord.read(mBuffer, 0, mBuffer.length, AudioRecord.READ_NON_BLOCKING);
        if (n <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += (double) mBuffer[i] * mBuffer[i];
        }
        return Math.min(fullScale, Math.sqrt(sum / n) * fullScale / Short.MAX_VALUE);
    }
}
