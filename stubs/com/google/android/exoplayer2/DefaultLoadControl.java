// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): the default buffering policy.
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
}
