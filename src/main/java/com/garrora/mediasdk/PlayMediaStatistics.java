package com.garrora.mediasdk;

/**
 * Statistics of one pulled stream: v holds the video figures.
 */
public class PlayMediaStatistics {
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
