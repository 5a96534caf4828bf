/*
 * Volley's own error listener is given as null. deliverError is overridden instead, so failures
 * reach this class's ErrorListener along with the request. The body is decoded with the header
 * charset, or the platform default when that charset is unsupported, so parsing never produces an
 * error.
 */
package com.cytato.liveclass.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley request for a text answer. params (null for GET) go in the form body. The error
 * listener is handed the failed request itself, so it can be queued again.
 */
public class StringRequest extends Request<String> {
    private final Map<String, String> mParams;
    private final Listener mListener;
    private final ErrorListener mErrorListener;

    public StringRequest(int method, String url, Map<String, String> params, Listener listener, ErrorListener errorListener) {
        // null here means Volley's ErrorListener is never used; deliverError below takes its
        // place.
        super(method, url, null);
        mParams = params;
        mListener = listener;
        mErrorListener = errorListener;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // The platform default charset is used when the named one is unknown, so this request
            // never yields a parse error.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Both listeners may be null; a missing one simply drops that outcome.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (mErrorListener != null) {
            // This replaces Volley's error delivery entirely, and super.deliverError is not
            // called.
            mErrorListener.onErrorResponse(this, error);
        }
    }

    public interface Listener {
        void onResponse(String response);
    }

    public interface ErrorListener {
        void onErrorResponse(Request request, VolleyError error);
    }
}
