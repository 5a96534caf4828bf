// Stand-in for the Zego SDK (can't be had here): the SDK's shared enums and the stream quality
// it reports.
package com.zego.zegoavkit2;

public class ZegoAVKitCommon {

    public enum ZegoLatencyMode {
        Normal, Low3
    }

    /**
     * The slots a played stream renders into.
     */
    public enum ZegoRemoteViewIndex {
        First, Second, Third, Fourth, Fifth, Sixth, Seventh, Eighth, Ninth, Tenth
    }

    public enum ZegoVideoViewMode {
        ScaleAspectFit, ScaleAspectFill
    }

    public static class StreamQuality {
        /**
         * 0 is the best grade, 3 the worst.
         */
        public int quality;
        public double videoFPS;
        /**
         * kbit/s
         */
        public double videoBitrate;
        public int pktLostRate;
        /**
         * ms
         */
        public int rtt;
    }
}
