package com.cytato.livecore.entity;

import com.cytato.livecore.manager.MsgChannelManager;

import org.json.JSONObject;

/**
 * One outgoing "stream" message in the send queue: its uuid, the payload, who to tell and whether
 * the server has acked it.
 */
public class MsgCacheData {
    private String id;
    private JSONObject data;
    private MsgChannelManager.SendListener listerner;
    private boolean mHaveCallBack;

    public MsgCacheData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public MsgChannelManager.SendListener getListerner() {
        return listerner;
    }

    public void setListerner(MsgChannelManager.SendListener listerner) {
        this.listerner = listerner;
    }

    public boolean ismHaveCallBack() {
        return mHaveCallBack;
    }

    public void setmHaveCallBack(boolean mHaveCallBack) {
        this.mHaveCallBack = mHaveCallBack;
    }
}
