package com.cytato.liveclass.manager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cytato.liveclass.entity.RoomLevelConfigInfo;
import com.cytato.liveclass.interfaces.notify.CloudConfigManagerNotify;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.UrlConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the room's cloud config (RoomLevelConfigInfo) and hands out the addresses the class
 * modules use: the chat page and replay host from that config, the channel address and relay
 * state APIs from UrlConfig.
 */
public class CloudConfigManager {
    private static final String TAG = "CloudConfigManager";
    private static CloudConfigManager sInstance;
    private RoomLevelConfigInfo roomLevelConfig;

    private CloudConfigManager() {
    }

    public static CloudConfigManager getInstance() {
        if (sInstance == null) {
            synchronized (CloudConfigManager.class) {
                if (sInstance == null) {
                    sInstance = new CloudConfigManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * GETs the config of the lesson. Status 1 with data is kept and reported as success; any
     * other answer, or a network error, as failure with the reason.
     */
    public void getCloundConfig(String realClassID, final CloudConfigManagerNotify notify) {
        Map<String, String> params = new HashMap<>();
        params.put("lesson_id", realClassID);
        RequestManager.executeRequest(Request.Method.GET, UrlConfig.CLOUD_CONFIG, RoomLevelConfigInfo.class, params,
                new Response.Listener<RoomLevelConfigInfo>() {
                    @Override
                    public void onResponse(RoomLevelConfigInfo response) {
                        if (response != null && response.getStatus() == 1 && response.getData() != null) {
                            roomLevelConfig = response;
                            notify.onGetConfigResult(true, "");
                        } else {
                            String msg = String.format(Locale.ENGLISH, "status-%d", response == null ? -1 : response.getStatus());
                            FileLoger.Log(TAG, "get cloud config failed: " + msg);
                            notify.onGetConfigResult(false, msg);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FileLoger.Log(TAG, "get cloud config error: " + error);
                        notify.onGetConfigResult(false, "" + error.getMessage());
                    }
                }, this);
    }

    /**
     * null until a config has loaded.
     */
    public RoomLevelConfigInfo getRoomLevelConfig() {
        return roomLevelConfig;
    }

    public String getChatPageUrl() {
        return roomLevelConfig == null ? "" : roomLevelConfig.getData().getImPageUrl();
    }

    public String getReplayServerAddress() {
        return roomLevelConfig == null ? "" : roomLevelConfig.getData().getReplayServerUrl();
    }

    public String getChannelAddres() {
        return UrlConfig.CHANNEL_ADDRESS;
    }

    public String getRelayStateAddress() {
        return UrlConfig.RELAY_STATE;
    }
}
