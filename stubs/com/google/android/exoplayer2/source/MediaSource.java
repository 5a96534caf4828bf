// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): the media a player prepares.
// load() is the stand-in's link to its player: called on the player's loading thread.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Reads the whole media.
     *
     * @return its duration in ms
     */
    long load() throws IOException;
}
