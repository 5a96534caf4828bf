// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): estimates the bandwidth for adaptive
// track selection. No renderers here, so nothing is selected or measured.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
