// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): estimates the bandwidth of the loads.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {

    long NO_ESTIMATE = -1;

    /**
     * bits per second, or NO_ESTIMATE
     */
    long getBitrateEstimate();
}
