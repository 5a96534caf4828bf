// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): data sources for file paths,
// file:// and http(s):// URIs. An HTTP answer of 400 or more fails the open.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Only http, https, file and scheme-less paths are read here, and the TransferListener passed in
 * is never told of anything. The library's DefaultDataSource also reads asset and content URIs.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final String mUserAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener<? super DataSource> listener) {
        mUserAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource();
    }

    private final class DefaultDataSource implements DataSource {

        private HttpURLConnection mConnection;
        private InputStream mStream;

        @Override
        public long open(Uri uri) throws IOException {
            String scheme = uri.getScheme();
            long length;
            if ("http".equals(scheme) || "https".equals(scheme)) {
                mConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                mConnection.setRequestProperty("User-Agent", mUserAgent);
                int code = mConnection.getResponseCode();
                // Only codes of 400 and above fail here; the library's HTTP source rejects any
                // code outside 200 to 299.
                if (code >= 400) {
                    mConnection.disconnect();
                    mConnection = null;
                    throw new IOException("Response code " + code + " for " + uri);
                }
                mStream = mConnection.getInputStream();
                length = mConnection.getContentLength();
            } else if (scheme == null || "file".equals(scheme)) {
                File file = new File(uri.getPath());
                mStream = new FileInputStream(file);
                length = file.length();
            } else {
                throw new IOException("Unsupported scheme " + scheme);
            }
            return length;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return mStream.read(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            if (mStream == null) {
                return;
            }
            try {
                mStream.close();
            } finally {
                mStream = null;
                if (mConnection != null) {
                    mConnection.disconnect();
                    mConnection = null;
                }
            }
        }
    }
}
