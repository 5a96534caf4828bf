// Stand-in for the Agora SDK (can't be had here): how the local video is encoded.
package io.agora.rtc.video;

public class VideoEncoderConfiguration {

    /**
     * Only 15 fps is defined in this stub, whereas the Agora SDK's FRAME_RATE offers several more
     * rates.
     */
    public enum FRAME_RATE {
        FRAME_RATE_FPS_15(15);

        public final int value;

        FRAME_RATE(int value) {
            this.value = value;
        }
    }

    public enum ORIENTATION_MODE {
        ORIENTATION_MODE_ADAPTIVE
    }

    public int width;
    public int height;
    public int frameRate;
    /**
     * kbit/s
     */
    public int bitrate;
    public ORIENTATION_MODE orientationMode;

    public VideoEncoderConfiguration(int width, int height, FRAME_RATE frameRate, int bitrate, ORIENTATION_MODE orientationMode) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate.value;
        this.bitrate = bitrate;
        this.orientationMode = orientationMode;
    }
}
