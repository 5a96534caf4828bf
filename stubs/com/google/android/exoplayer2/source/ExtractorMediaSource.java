// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): media read from a URI through a data
// source and the first extractor that recognises it. A failed load (missing file, HTTP error,
// unknown format) is reported to the EventListener on the event handler, then to the player.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Each load opens the source once, sniffs the head, reads the duration and drains the rest. Any
 * failure ends the load at once, while the real source retries a failed load before the player
 * sees the error.
 */
public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private static final int SNIFF_BYTES = 16;

    private final Uri mUri;
    private final DataSource.Factory mDataSourceFactory;
    private final ExtractorsFactory mExtractorsFactory;
    private final Handler mEventHandler;
    private final EventListener mEventListener;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        mUri = uri;
        mDataSourceFactory = dataSourceFactory;
        mExtractorsFactory = extractorsFactory;
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    @Override
    public long load() throws IOException {
        final DataSource dataSource = mDataSourceFactory.createDataSource();
        try {
            dataSource.open(mUri);
            InputStream in = new BufferedInputStream(new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    if (Thread.interrupted()) {
                        throw new InterruptedIOException("load canceled");
                    }
                    return dataSource.read(buffer, offset, length);
                }
            });
            in.mark(SNIFF_BYTES);
            byte[] head = new byte[SNIFF_BYTES];
            int length = 0;
            int read;
            while (length < SNIFF_BYTES && (read = in.read(head, length, SNIFF_BYTES - length)) > 0) {
                length += read;
            }
            in.reset();
            for (Extractor extractor : mExtractorsFactory.createExtractors()) {
                if (extractor.sniff(head, length)) {
                    long durationMs = extractor.readDurationMs(in);
                    byte[] rest = new byte[8192];
                    while (in.read(rest) > 0) {
                        // the rest of the media is buffered too
                    }
                    return durationMs;
                }
            }
            // An unknown format fails with a plain IOException here, where the library throws its
            // UnrecognizedInputFormatException.
            throw new IOException("None of the extractors could read " + mUri);
        } catch (final IOException e) {
            if (!(e instanceof InterruptedIOException) && mEventHandler != null && mEventListener != null) {
                mEventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mEventListener.onLoadError(e);
                    }
                });
            }
            throw e;
        } finally {
            dataSource.close();
        }
    }
}
