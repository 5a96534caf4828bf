package com.cytato.livecore.api;

import com.cytato.liveclass.entity.RoomLevelConfigInfo;
import com.cytato.livecore.entity.Award;
import com.cytato.livecore.entity.ChatConfig;
import com.cytato.livecore.entity.UserLevelConfigInfo;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The class platform's HTTP API, relative to UrlConfig.API_HOST.
 */
public interface APIService {

    @GET("user/config")
    Observable<UserLevelConfigInfo> requestUserConfigure(@QueryMap Map<String, String> params);

    /**
     * The address is complete: the business server of the user config plus "/service/ini/class".
     */
    @GET
    Observable<RoomLevelConfigInfo> requestRoomLevelConfigInfo(@Url String url, @QueryMap Map<String, String> params);

    @GET("award")
    Observable<Award> requestAward(@Query("class_id") String classId, @Query("user_id") String userId);

    @GET("channel/address")
    Observable<ChatConfig> requestChart(@QueryMap Map<String, String> params);

    /**
     * A beacon: the fields go as a JSON body, where fields without a value (no course id, say)
     * are left out.
     */
    @POST
    Observable<ResponseBody> reportDataToKibana(@Url String url, @Body Map<String, String> params);
}
