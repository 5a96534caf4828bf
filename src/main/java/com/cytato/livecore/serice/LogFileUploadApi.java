package com.cytato.livecore.serice;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Log upload, relative to the upload address the server hands out.
 */
public interface LogFileUploadApi {

    @Multipart
    @POST("upload")
    Call<ResponseBody> uploadLogFile2(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);
}
