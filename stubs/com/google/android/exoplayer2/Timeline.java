// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): the media the player has prepared,
// here always one window (the whole file).
package com.google.android.exoplayer2;

public final class Timeline {

    public static final class Window {
        public boolean isSeekable;
    }

    private final boolean mSeekable;

    Timeline(boolean seekable) {
        mSeekable = seekable;
    }

    public Window getWindow(int windowIndex, Window window) {
        if (windowIndex != 0) {
            throw new IndexOutOfBoundsException("window " + windowIndex);
        }
        window.isSeekable = mSeekable;
        return window;
    }
}
