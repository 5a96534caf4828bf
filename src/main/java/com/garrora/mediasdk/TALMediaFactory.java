package com.garrora.mediasdk;

import android.content.Context;

/**
 * Entry of the media SDK: loads the engine, starts and releases the device watchers, and creates
 * the players and the capture. Players and captures must be created on a thread with a Looper;
 * they report on it.
 */
public class TALMediaFactory {

    static {
        System.loadLibrary("talmedia");
    }

    public static void initMedia(Context context) {
        APP.createInstance(context.getApplicationContext());
    }

    public static void setLogDirectory(String directory) {
        TALLog.setLogDirectory(directory);
    }

    public static ILivePlayer createLivePlayer() {
        return new TalLivePlayer();
    }

    public static IRtcPlayer createRtcPlayer() {
        return new TalRtcPlayer();
    }

    public static IRtcCapture createRtcCapture() {
        return new TalRtcCapture();
    }

    public static void releaseMedia() {
        APP.getInstance().reset();
    }
}
