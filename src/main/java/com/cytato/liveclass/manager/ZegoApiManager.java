package com.cytato.liveclass.manager;

import android.content.Context;

import com.zego.zegoavkit2.ZegoAVKit;

/**
 * Holds the Zego SDK instance a wrapper sets up and takes with getZegoAVKit. Each initSDK sets up
 * a new instance; releaseSDK releases the one held.
 */
public class ZegoApiManager {

    private static ZegoApiManager sInstance;

    private ZegoAVKit mZegoAVKit;

    public static ZegoApiManager getInstance() {
        if (sInstance == null) {
            sInstance = new ZegoApiManager();
        }
        return sInstance;
    }

    public void initSDK(Context context, long appId, int businessType, byte[] signKey) {
        mZegoAVKit = new ZegoAVKit();
        mZegoAVKit.init(context, appId, businessType, signKey);
    }

    /**
     * Without the room config's app id and sign key: the app has none of its own, so the SDK is
     * set up unsigned and refuses the channel login.
     */
    public void initSDK(Context context) {
        initSDK(context, 0, 0, new byte[0]);
    }

    public ZegoAVKit getZegoAVKit() {
        return mZegoAVKit;
    }

    public void releaseSDK() {
        if (mZegoAVKit != null) {
            mZegoAVKit.unInit();
            mZegoAVKit = null;
        }
    }
}
