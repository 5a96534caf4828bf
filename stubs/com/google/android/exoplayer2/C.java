// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): shared constants.
package com.google.android.exoplayer2;

public final class C {

    /**
     * A time or duration that is not known.
     */
    public static final long TIME_UNSET = Long.MIN_VALUE;

    private C() {
    }
}
