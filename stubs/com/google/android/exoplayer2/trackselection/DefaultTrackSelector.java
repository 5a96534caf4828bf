// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): the default track selector.
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

public class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(Handler eventHandler, TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
    }
}
