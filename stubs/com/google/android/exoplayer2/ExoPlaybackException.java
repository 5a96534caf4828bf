// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): the error that stops playback
// (here always a failed load of the media).
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(IOException cause) {
        super(cause);
    }
}
