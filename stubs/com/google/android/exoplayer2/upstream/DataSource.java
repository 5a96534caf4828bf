// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): reads the bytes of a media URI.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /**
     * @return the length in bytes, or -1 when not known
     */
    long open(Uri uri) throws IOException;

    /**
     * @return the bytes read, or -1 at the end
     */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
