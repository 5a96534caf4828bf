/*
 * Hands out one shared Retrofit-backed APIService that decodes bodies with Gson and returns RxJava
 * 2 types. It rebuilds the client whenever UrlConfig.API_HOST no longer matches the host it was
 * built against.
 */
package com.cytato.livecore.utils;

import com.cytato.livecore.api.APIService;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiUtils {

    private static APIService apiService;
    private static String apiHost;

    /**
     * Built on first use and again after UrlConfig.RELOAD changed the host.
     */
    public static synchronized APIService getAPIService() {
        // Comparing against the remembered host lets a host switched by UrlConfig.RELOAD take
        // effect on the next call.
        if (apiService == null || !UrlConfig.API_HOST.equals(apiHost)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .build();
            // Recorded here so the check above keeps matching until the host changes again.
            apiHost = UrlConfig.API_HOST;
            apiService = new Retrofit.Builder()
                    .baseUrl(apiHost)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(APIService.class);
        }
        return apiService;
    }
}
