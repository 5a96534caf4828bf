/*
 * One shared instance keeps a ReportClient and returns it while its base still equals
 * UrlConfig.REPORT_URL. The client wraps a Retrofit interface whose two calls take their address
 * through @Url, so the Retrofit base only anchors them. GETs are sent and their body is closed
 * unread. POSTs hand the caller's callback to Retrofit.
 */
package com.cytato.liveclass.request;

import com.cytato.liveclass.utils.UrlConfig;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Retrofit clients. The report client sends beacons under UrlConfig.REPORT_URL and form posts to
 * full addresses; it is rebuilt when REPORT_URL changes (UrlConfig.RELOAD).
 */
public class HttpRequestManager {
    public static HttpRequestManager requestManager = new HttpRequestManager();

    private ReportClient reportClient;

    public synchronized ReportClient getReportClient() {
        // The URL string is compared on every call, so after REPORT_URL changes the next call
        // builds a new client. Callers still holding the old client keep using it. The method is
        // synchronized, so two threads cannot build two clients at once.
        if (reportClient == null || !reportClient.baseUrl.equals(UrlConfig.REPORT_URL)) {
            reportClient = new ReportClient(UrlConfig.REPORT_URL);
        }
        return reportClient;
    }

    interface ReportApi {
        @GET
        Call<ResponseBody> get(@Url String url, @QueryMap Map<String, String> params);

        @FormUrlEncoded
        @POST
        Call<ResponseBody> post(@Url String url, @FieldMap Map<String, String> params);
    }

    public static class ReportClient {
        private final String baseUrl;
        private final ReportApi api;

        ReportClient(String baseUrl) {
            this.baseUrl = baseUrl;
            // Retrofit needs a base that ends in a slash, so one is appended: a base of host/r
            // becomes host/r/.
            api = new Retrofit.Builder().baseUrl(baseUrl + "/").build().create(ReportApi.class);
        }

        /**
         * Fire-and-forget GET of REPORT_URL + path with the params as query.
         */
        public void getRequest(String path, Map<String, String> params) {
            // The address is baseUrl joined straight to path with no separator, so a path without
            // a leading slash runs into the last segment of the base.
            api.get(baseUrl + path, params).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Closing the body frees the connection. The answer itself is ignored, and
                    // onFailure drops errors without a trace.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }

        /**
         * POSTs the params as a form to the full address url.
         */
        public void request(HashMap<String, String> params, String url, Callback<ResponseBody> callback) {
            // The params are form-encoded through @FieldMap. On Android, Retrofit runs the
            // callback on the main thread.
            api.post(url, params).enqueue(callback);
        }
    }
}
