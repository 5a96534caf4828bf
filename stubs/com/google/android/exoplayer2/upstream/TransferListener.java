// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): told of a data source's transfers.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
