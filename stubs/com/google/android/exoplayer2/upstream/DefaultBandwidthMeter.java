// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): measures the bytes read over the
// time the transfers were open.
package com.google.android.exoplayer2.upstream;

import android.os.SystemClock;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {

    private long mBytes;
    private long mTransferMs;
    private long mStartedAt;
    private int mOpenTransfers;

    @Override
    public synchronized long getBitrateEstimate() {
        return mTransferMs > 0 ? mBytes * 8000 / mTransferMs : NO_ESTIMATE;
    }

    @Override
    public synchronized void onTransferStart(Object source) {
        if (mOpenTransfers++ == 0) {
            mStartedAt = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
        mBytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd(Object source) {
        if (--mOpenTransfers == 0) {
            mTransferMs += SystemClock.elapsedRealtime() - mStartedAt;
        }
    }
}
