// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): a choice among the tracks of the
// media. No renderers here, so nothing is chosen.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
