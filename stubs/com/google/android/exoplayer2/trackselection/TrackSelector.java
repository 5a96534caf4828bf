// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): selects the tracks the renderers play.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
