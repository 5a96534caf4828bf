// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): reads a media container far enough
// to know its duration. Nothing is decoded.
package com.google.android.exoplayer2.extractor;

import java.io.IOException;
import java.io.InputStream;

public interface Extractor {

    /**
     * Whether the media starting with these bytes is in this extractor's format.
     */
    boolean sniff(byte[] head, int length);

    /**
     * Reads the media from its start; it may stop before the end.
     */
    long readDurationMs(InputStream in) throws IOException;
}
