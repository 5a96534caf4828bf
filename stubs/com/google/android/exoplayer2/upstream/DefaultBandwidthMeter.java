// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): the default bandwidth meter.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
}
