/*
 * Wraps one process-wide Volley RequestQueue behind static methods. init creates the queue once
 * from a Context, and every enqueue goes through getRequestQueue, which fails until init has run.
 * The executeRequest overloads add a random trace_id query parameter, put the caller's params
 * either in the query (for GET) or in the request (for other methods), tag the request and enqueue
 * it. cancelPendingRequests cancels by that tag. A helper builds a TLS socket factory that trusts
 * only certificates read from given streams.
 */
package com.cytato.liveclass.manager;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.cytato.liveclass.request.GsonRequest;
import com.cytato.liveclass.request.StringRequest;
import com.cytato.liveclass.utils.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class RequestManager {
    public static final String TAG = "VolleyPatterns";
    /**
     * Set once by init and reused by every request after that.
     */
    private static RequestQueue mRequestQueue;

    private RequestManager() {
    }

    /**
     * Later calls are ignored, so the queue stays bound to the first context. The null stack
     * argument leaves the choice of HTTP stack to Volley.
     */
    public static void init(Context context) {
        if (mRequestQueue != null) {
            return;
        }
        mRequestQueue = Volley.newRequestQueue(context, null);
    }

    /**
     * Throws IllegalStateException if init has not run yet.
     */
    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("Not initialized");
        }
    }

    /**
     * 将请求加入队列
     */
    public static <T> void addToRequestQueue(Request<T> req) {
        addToRequestQueue(req, null);
    }

    /**
     * 将请求加入队列
     *
     * @param tag 当前请求的标签
     */
    public static <T> void addToRequestQueue(Request<T> req, Object tag) {
        // A null tag is replaced by TAG, so cancelPendingRequests(TAG) cancels every request that
        // was enqueued without its own tag.
        req.setTag(tag == null ? TAG : tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        getRequestQueue().add(req);
    }

    /**
     * Does nothing before init, instead of throwing.
     */
    public static void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public static void executeRequest(Request<?> request, Object tag) {
        addToRequestQueue(request, tag);
    }

    /**
     * For GET, the params follow trace_id in the query and the GsonRequest gets no body params.
     * For example, api "/list" with a=1 becomes "/list?trace_id=<n>&a=1". Other methods keep only
     * trace_id in the URL and pass params to the request.
     */
    public static <T> void executeRequest(int method, String api, Class<T> clazz, Map<String, String> params,
                                          Response.Listener<T> listener, Response.ErrorListener errorListener, Object tag) {
        Request<T> request;
        HashMap<String, String> traceParams = new HashMap<>();
        traceParams.put("trace_id", TimeUtils.getRandomNumber());
        String uri = buildUri(api, traceParams);
        if (method == Request.Method.GET) {
            uri = buildUri(uri, params);
            request = new GsonRequest.Builder(method, uri, clazz, null, listener, errorListener).build();
            addToRequestQueue(request, tag);
        } else {
            request = new GsonRequest.Builder(method, uri, clazz, params, listener, errorListener).build();
            addToRequestQueue(request, tag);
        }

    }

    /**
     * Builds the same way as the Gson overload, but with a StringRequest, and returns it so the
     * caller can keep or cancel it.
     */
    public static Request<String> executeRequest(int method, String api, Map<String, String> params,
                                                 StringRequest.Listener listener, StringRequest.ErrorListener errorListener, Object tag) {
        StringRequest request;
        HashMap<String, String> traceParams = new HashMap<>();
        traceParams.put("trace_id", TimeUtils.getRandomNumber());
        String uri = buildUri(api, traceParams);
        if (method == Request.Method.GET) {
            uri = buildUri(uri, params);
            request = new StringRequest(method, uri, null, listener, errorListener);
            addToRequestQueue(request, tag);
        } else {
            request = new StringRequest(method, uri, params, listener, errorListener);
            addToRequestQueue(request, tag);
        }

        return request;
    }


    /**
     * Appends each entry's key and value as encoded query parameters after any query already in
     * uri. An empty map returns the parsed uri unchanged.
     */
    static String buildUri(String uri, Map<?, ?> params) {
        Uri.Builder builder = Uri.parse(uri).buildUpon();

        for (Map.Entry<?, ?> entry : params.entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            builder.appendQueryParameter(key, value).build();
        }

        return builder.toString();
    }

    /**
     * Each stream is parsed as an X.509 certificate, stored under alias "0", "1" and so on, and
     * closed. The trust managers then accept only those certificates, and the TLS context has no
     * client key managers. Any failure prints the error and returns null.
     */
    private static SSLSocketFactory getSocketFactory(InputStream... certIn) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null);
            int i = 0;
            for (InputStream is : certIn) {
                Certificate cert = certificateFactory.generateCertificate(is);
                keyStore.setCertificateEntry(Integer.toString(i++), cert);
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

            SSLContext ctx = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            ctx.init(null, tmf.getTrustManagers(), new SecureRandom());
            return ctx.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Holds the request it was created for in mRequest, so one object serves as both its success
     * and error listener.
     */
    public class CallBack implements Response.ErrorListener, Response.Listener<String> {
        Request<String> mRequest;

        public CallBack(Request<String> request) {
            mRequest = request;
        }

        @Override
        public void onResponse(String response) {

        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }
}
