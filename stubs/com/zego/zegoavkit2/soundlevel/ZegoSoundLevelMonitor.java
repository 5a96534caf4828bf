// Stand-in for the Zego SDK (can't be had here): reports, once a cycle on the main looper, the
// sound levels of the played streams (0: no sound reaches the stand-in) and the level of the
// local capture.
package com.zego.zegoavkit2.soundlevel;

import android.os.Handler;
import android.os.Looper;

import com.zego.zegoavkit2.ZegoAVKit;

public class ZegoSoundLevelMonitor {

    private static ZegoSoundLevelMonitor sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mCycle = 200;
    private IZegoSoundLevelCallback mCallback;

    public static synchronized ZegoSoundLevelMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new ZegoSoundLevelMonitor();
        }
        return sInstance;
    }

    public void setCycle(int cycleMs) {
        mCycle = cycleMs;
    }

    public void setCallback(IZegoSoundLevelCallback callback) {
        mCallback = callback;
    }

    public boolean start() {
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, mCycle);
        return true;
    }

    public boolean stop() {
        mHandler.removeCallbacks(mTick);
        return true;
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mCallback != null) {
                float[] levels = ZegoAVKit.playSoundLevels();
                ZegoSoundLevelInfo[] plays = new ZegoSoundLevelInfo[levels.length];
                for (int i = 0; i < levels.length; i++) {
                    plays[i] = new ZegoSoundLevelInfo();
                    plays[i].soundLevel = levels[i];
                }
                mCallback.onSoundLevelUpdate(plays);
                float captureLevel = ZegoAVKit.captureSoundLevel();
                if (captureLevel >= 0) {
                    ZegoSoundLevelInfo capture = new ZegoSoundLevelInfo();
                    capture.soundLevel = captureLevel;
                    mCallback.onCaptureSoundLevelUpdate(capture);
                }
            }
            mHandler.postDelayed(this, mCycle);
        }
    };
}
