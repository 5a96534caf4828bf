/*
 * Records PCM audio with AudioRecord on its own thread and passes fixed-size frames to a native
 * instance through recordFrame. The calls go in order open, start, stop, close. open asks for the
 * record permission on Android M and later and blocks until the answer arrives, then sizes the
 * buffers and creates the AudioRecord. start launches run on a new thread. stop clears isRunning,
 * waits for isStopped and joins the thread. close stops and then releases the recorder. run reads
 * device-sized blocks into a ring buffer and slices frames out of it, reporting device failures
 * through onError.
 */
package com.garrora.mediasdk;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.garrora.mediasdk.permissioneverywhere.PermissionEverywhere;
import com.garrora.mediasdk.permissioneverywhere.PermissionResponse;
import com.garrora.mediasdk.permissioneverywhere.PermissionResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public class CloudAudioCapture implements Runnable {
    protected static final String TAG = "CloudAudioCapture"; 
    /**
     * isRunning is the request to keep recording. isStopped is set by the record thread once its
     * loop has ended, and stop polls it.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final AtomicBoolean isStopped = new AtomicBoolean(true);
    private Thread mRecordThread = null;
    private AudioRecord mAudioRecord = null;

    private int mSampleRate;
    private int mChannelCount;
    private int mBytePerSample;
    private int mSamplePerFrame;
    private int mSampleBufferSize;    
    private int AudioRecordBufferSize;
    private boolean isPermissionGranted = false;
    /**
     * Used both as the answered flag and as the monitor shared by the permission callback and
     * open.
     */
    private final AtomicBoolean isPermissionResponse = new AtomicBoolean(false);
    /**
     * Passed back to native code on every recordFrame and onError call.
     */
    private long mNativeInstance = 0;
    private int mMode = 0;
    private int framesPerBufferInt;

    public static native void InitJni();
    private native int recordFrame(byte[] frame, int length, final long nativeInstance);
    private native void onError(int errorCode, final long nativeInstance);

    public CloudAudioCapture(long nativeInstance)
    {
        mNativeInstance = nativeInstance;
    }

    /**
     * Returns 0 when the recorder is ready. It returns -1 when the permission is refused or
     * AudioRecord fails to initialize. samplePerFrame sets the size of each delivered frame.
     */
    public int open(int sampleRate, int channelCount, int bytePerSample, int samplePerFrame,int mode)
    {
        Log.d(TAG, "open ========== enter");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // run-time permission check
            PermissionEverywhere.getPermission(APP.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, 0).enqueue(new PermissionResultCallback() {
                @Override
                public void onComplete(PermissionResponse permissionResponse) {
                    // Sets the result and the flag under the monitor before notifyAll, so a waiter
                    // that wakes always sees the result.
                    synchronized (isPermissionResponse) {
                        isPermissionGranted = permissionResponse.isGranted();
                        isPermissionResponse.set(true);
                        isPermissionResponse.notifyAll();
                    }
                }
            });
            synchronized (isPermissionResponse) {
                // If the callback has already run, compareAndSet consumes the flag and the wait is
                // skipped. Otherwise the code waits, then clears the flag so a later open waits
                // for its own answer. After an interrupt, the check below uses whatever
                // isPermissionGranted already holds.
                if (!isPermissionResponse.compareAndSet(true, false)) {
                    try {
                        isPermissionResponse.wait();
                        isPermissionResponse.set(false);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!isPermissionGranted) {
                Log.i(TAG, "RECORD_AUDIO permission failed");
                return -1;
            } else {
                Log.i(TAG, "RECORD_AUDIO permission granted");
            }
        }

        Log.d(TAG, "audio source ========== " + mode);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // The device's preferred output frames per buffer is reused here as the size of
                // each capture read. A parse failure leaves the value at 0.
                String framesPerBuffer = ((AudioManager) APP.getContext().getSystemService(Context.AUDIO_SERVICE))
                        .getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                if (framesPerBuffer != null) {
                    framesPerBufferInt = Integer.parseInt(framesPerBuffer);
                }
            } catch (Exception e) {
                framesPerBufferInt = 0;
                e.printStackTrace();
            }
            Log.d(TAG, "framesPerBuffer size ========== " + framesPerBufferInt);
        }

        // Zero, meaning unset or unparsable, falls back to 256 frames per read.
        if (framesPerBufferInt == 0) {
            framesPerBufferInt = 256;
        }

        mMode = mode;
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mBytePerSample = bytePerSample;
        mSamplePerFrame = samplePerFrame;

        // Example: stereo 16-bit gives 4 bytes per frame. With samplePerFrame 441, each delivered
        // frame is 1764 bytes. With 256 frames per buffer, each read is 1024 bytes, and the
        // recorder buffer is raised to at least 2048 bytes.
        int bytesPerFrame = mChannelCount * mBytePerSample;
        // Any channel count other than 2 is recorded as mono, and any sample size other than 2
        // bytes as 8-bit.
        int channelConfig = (mChannelCount == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = (mBytePerSample == 2) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, channelConfig, audioFormat);
        Log.v(TAG, "Audio record: wanted " + ((mChannelCount == 2) ? "stereo" : "mono") + " "
                + ((mBytePerSample == 2) ? "16-bit" : "8-bit") + " " + (mSampleRate / 1000.0f) + "kHz, "
                + mSamplePerFrame + " frames buffer");
        mSampleBufferSize = mSamplePerFrame * bytesPerFrame;
        AudioRecordBufferSize = framesPerBufferInt * bytesPerFrame;
        // A negative error code from getMinBufferSize is also below this floor, so it is replaced
        // too.
        if (minBufferSize < 2 * AudioRecordBufferSize) {
            // keep room for at least two device buffers
            minBufferSize = 2 * AudioRecordBufferSize;
        }
        
        // Only VOICE_COMMUNICATION, DEFAULT and CAMCORDER are kept; any other source becomes MIC.
        if(mMode != MediaRecorder.AudioSource.VOICE_COMMUNICATION 
                && mMode != MediaRecorder.AudioSource.DEFAULT
                && mMode != MediaRecorder.AudioSource.CAMCORDER){
            mMode = MediaRecorder.AudioSource.MIC;
        }
        Log.i(TAG, "[JAVAAudioCapture] DEVSET-AudioSourceType =  " + mMode);
        mAudioRecord = new AudioRecord(mMode, 
                                       mSampleRate, 
                                       channelConfig,
                                       audioFormat, 
                                       minBufferSize);
         
        
        // check that the audioRecord is ready to be used
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Failed during initialization of AudioRecord");
            mAudioRecord.release();
            mAudioRecord = null;
            return -1;
        }
        Log.v(TAG, "Audio record: got " + ((mAudioRecord.getChannelCount() >= 2) ? "stereo" : "mono") + " "
                + ((mAudioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " "
                + (mAudioRecord.getSampleRate() / 1000.0f) + "kHz, " + mSamplePerFrame + " frames buffer");

        Log.d(TAG, "open ========== exit");
        return 0;
    }


    /**
     * compareAndSet turns a repeated start into a no-op while running. isStopped is cleared before
     * the thread exists, so a quick stop waits for it.
     */
    public void start()
    {
        Log.d(TAG, "start ========== enter");
        if (isRunning.compareAndSet(false, true)) {
            isStopped.set(false);
            mRecordThread = new Thread(this);
            mRecordThread.start();
        }
        Log.d(TAG, "start ========== exit");
    }
    
    
    /**
     * Only the caller that switches isRunning off polls isStopped, at 10 ms intervals through the
     * wait timeout, since nothing notifies that monitor.
     */
    public void stop()
    {
        Log.d(TAG, "stop ========== enter");
        if (isRunning.compareAndSet(true, false))
        {
            while(!isStopped.get())
            {
                synchronized (isRunning) {
                    try {
                        isRunning.wait(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The thread may have cleared isRunning itself (startRecording failed); it is joined all the same.
        if (mRecordThread != null)
        {
            try {
                mRecordThread.join();
                mRecordThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "stop ========== exit");
    }

    /**
     * Stops first so the record thread has finished with mAudioRecord before it is released.
     */
    public void close()
    {
        Log.d(TAG, "close ========== enter");
        stop();
        if(mAudioRecord != null)
        {
            mAudioRecord.release();
            mAudioRecord = null;
        }

        Log.d(TAG, "close ========== exit");
    }

    @Override
    public void run() {
        // Setting isStopped lets stop's polling loop end even though no recording happened.
        if(null == mAudioRecord){
            Log.e(TAG, "Uninitialized audioRecord!!!!");
            isStopped.set(true);
            return;
        }

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        byte[] out = new byte[mSampleBufferSize];

        // The ring holds a whole, even number of device reads. Example: 1764 / 1024 gives 1, plus
        // 1 makes 2, doubled makes 4, so the ring is 4096 bytes. Because the ring is a multiple of
        // the read size, each read lands in one piece and the write offset wraps exactly to 0.
        int readsPerRing = (int)((float)mSampleBufferSize / AudioRecordBufferSize);
        readsPerRing++;
        readsPerRing <<= 1; //x2
        byte[] audiorecordbuffer = new byte[AudioRecordBufferSize * readsPerRing];
        int readsizeAudioRecord = 0;                                //read size once AudioRecord
        int newaudiorecordoffset = 0;
        int unsentBytes = 0;
        int pcmreadoffset = 0;
        int buffersizeaudiorecord = AudioRecordBufferSize * readsPerRing; 

        // map the record source to the value reported in the AEC log
        int audioRecordSource = mAudioRecord.getAudioSource();
        // DEFAULT, VOICE_COMMUNICATION and CAMCORDER are replaced by fixed codes for the AEC log
        // line only; MIC passes through unchanged.
        if (audioRecordSource == MediaRecorder.AudioSource.DEFAULT)
        {
        	audioRecordSource = 1;
        }
        else if (MediaRecorder.AudioSource.VOICE_COMMUNICATION == audioRecordSource)
        {
        	audioRecordSource = 4;
        }
        else if(MediaRecorder.AudioSource.CAMCORDER == audioRecordSource)
        {
        	audioRecordSource = 2;
        }
        
        TALLog.debug("AECPARAM: AudioRecord AudioSource=" + audioRecordSource);
        Log.d(TAG, "cacheBufferSize: " + audiorecordbuffer.length + "  " + audiorecordbuffer.length/AudioRecordBufferSize);
        Log.d(TAG, "run ========== detect built in AEC  厂商-型号：" + BuildInfo.getDeviceManufacturer() + "-" + BuildInfo.getDeviceModel()
        + " 版本 " + BuildInfo.getBuildRelease());
        
        mAudioRecord.startRecording();
        
        // If recording did not start, the error is reported and isRunning is cleared, so the loop
        // body never runs.
        if(mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
            onError(CaptureCommon.CaptureEvent.CAPTURE_AUDIO_DEVICE_ERROR.getValue(), mNativeInstance);
            isRunning.set(false);
        }
        
        while (isRunning.get())
        {
            // gather PCM data from the microphone 
            readsizeAudioRecord = mAudioRecord.read(audiorecordbuffer, newaudiorecordoffset, AudioRecordBufferSize);
            // Anything but a full device-sized read, including negative error codes, reports a
            // device error and ends the loop.
            if ((readsizeAudioRecord == AudioRecord.ERROR_INVALID_OPERATION)
                    || (readsizeAudioRecord != AudioRecordBufferSize)) {
                Log.e(TAG, "AudioRecord.read failed " + readsizeAudioRecord);
                onError(CaptureCommon.CaptureEvent.CAPTURE_AUDIO_DEVICE_ERROR.getValue(), mNativeInstance);
                break;
            }
            
            // unsentBytes counts bytes written but not yet delivered.
            // newaudiorecordoffset is the next write position in the ring.
            unsentBytes +=readsizeAudioRecord;
            newaudiorecordoffset +=readsizeAudioRecord;
            if(newaudiorecordoffset >= buffersizeaudiorecord){
                newaudiorecordoffset -= buffersizeaudiorecord;
            }

            // split the buffered data into frames of mSampleBufferSize bytes
            while(unsentBytes >= mSampleBufferSize){
                
                int cutsize = buffersizeaudiorecord - pcmreadoffset;
                if(cutsize >= mSampleBufferSize){
                    System.arraycopy(audiorecordbuffer, pcmreadoffset, out, 0, mSampleBufferSize);
                }else{
                    System.arraycopy(audiorecordbuffer, pcmreadoffset, out, 0, cutsize);
                    System.arraycopy(audiorecordbuffer, 0, out, cutsize, mSampleBufferSize - cutsize);
                }
                 
                unsentBytes -= mSampleBufferSize;
                pcmreadoffset += mSampleBufferSize;
                if(pcmreadoffset >= buffersizeaudiorecord){
                    pcmreadoffset -= buffersizeaudiorecord;
                }
                
                // The same out array is refilled for every frame, so each call gets only the bytes
                // of that frame.
                recordFrame(out, mSampleBufferSize, mNativeInstance);
            }
        }
        Log.d(TAG, "CloudAudioCapture ============>>>>>>>>>>>>>> exit");
        // Marked before AudioRecord.stop; stop's join still waits for that call to finish.
        isStopped.set(true);
        if(mAudioRecord != null)
        {
            mAudioRecord.stop();
        }
    }

}
