// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): told of the bytes a data source reads.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {

    void onTransferStart(S source);

    void onBytesTransferred(S source, int bytesTransferred);

    void onTransferEnd(S source);
}
