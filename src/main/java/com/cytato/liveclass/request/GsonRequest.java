/*
 * Made only through its Builder, which copies the method, URL, target class, form params and both
 * listeners into final fields. Volley calls getParams for the body. It then calls
 * parseNetworkResponse off the main thread, which decodes the bytes and passes them to one shared
 * Gson. Last it calls deliverResponse with the typed object.
 */
package com.cytato.liveclass.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley request whose JSON answer Gson turns into clazz. params (null for GET) go in the form
 * body. An answer that does not parse is delivered as a ParseError.
 */
public class GsonRequest<T> extends Request<T> {
    /**
     * One Gson serves every request of any type, since it holds no per-request state.
     */
    private static final Gson gson = new Gson();
    private final Class<T> mClazz;
    private final Map<String, String> mParams;
    private final Response.Listener<T> mListener;

    /**
     * Private, so a request can only come from Builder.build.
     */
    private GsonRequest(Builder<T> builder) {
        super(builder.method, builder.url, builder.errorListener);
        mClazz = builder.clazz;
        mParams = builder.params;
        mListener = builder.listener;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and HttpHeaderParser falls back to
            // ISO-8859-1 when none is named.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Cache headers are parsed so Volley can cache by the server's headers. An empty body
            // makes Gson return null, which reaches the listener as a null response.
            return Response.success(gson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on its delivery thread with the parsed object, so mListener must not
        // be null.
        mListener.onResponse(response);
    }

    public static class Builder<T> {
        private final int method;
        private final String url;
        private final Class<T> clazz;
        private final Map<String, String> params;
        private final Response.Listener<T> listener;
        private final Response.ErrorListener errorListener;

        public Builder(int method, String url, Class<T> clazz, Map<String, String> params,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
            this.method = method;
            this.url = url;
            this.clazz = clazz;
            this.params = params;
            this.listener = listener;
            this.errorListener = errorListener;
        }

        public GsonRequest<T> build() {
            return new GsonRequest<>(this);
        }
    }
}
