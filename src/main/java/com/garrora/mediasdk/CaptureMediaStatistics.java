package com.garrora.mediasdk;

/**
 * Statistics of one pushed stream: v holds the video figures.
 */
public class CaptureMediaStatistics {
    public VideoStatistics v = new VideoStatistics();

    public static class VideoStatistics {
        /** frames per second */
        public int codecFrameRate;
        /** kbit per second */
        public int codecBitRate;
        /** percent */
        public int pktLostRate;
        /** milliseconds */
        public int jitter;
    }
}
