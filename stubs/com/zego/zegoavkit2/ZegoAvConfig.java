// Stand-in for the Zego SDK (can't be had here): capture and encode sizes of the local video.
package com.zego.zegoavkit2;

public class ZegoAvConfig {

    int captureWidth = 640;
    int captureHeight = 480;
    int encodeWidth = 640;
    int encodeHeight = 480;

    public void setVideoCaptureResolution(int width, int height) {
        captureWidth = width;
        captureHeight = height;
    }

    public void setVideoEncodeResolution(int width, int height) {
        encodeWidth = width;
        encodeHeight = height;
    }
}
