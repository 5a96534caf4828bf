package com.garrora.mediasdk;

import android.os.Build;

/**
 * Device and OS strings reported to the media engine.
 */
public class BuildInfo {
    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getBuildRelease() {
        return Build.VERSION.RELEASE;
    }
}
