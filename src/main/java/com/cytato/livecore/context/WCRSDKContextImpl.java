/*
 * Holds one room's state behind WCRSDKContext: the Android context is fixed at construction, and
 * join info, room config, award and chat config are filled in later through their setters. Nothing
 * is loaded here, so each getter returns null until its setter has run.
 */
package com.cytato.livecore.context;

import android.app.Application;
import android.content.Context;

import com.cytato.liveclass.entity.RoomLevelConfigInfo;
import com.cytato.livecore.entity.Award;
import com.cytato.livecore.entity.ChatConfig;
import com.cytato.liveclass.entity.WCRClassJoinInfo;

public class WCRSDKContextImpl implements WCRSDKContext {

    private final Context context;
    private WCRClassJoinInfo joinRoomInfo;
    private RoomLevelConfigInfo roomLevelConfigInfo;
    private Award award;
    private ChatConfig chatConfig;

    public WCRSDKContextImpl(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * The cast throws ClassCastException if the application context is not an Application.
     */
    public Application getApplication() {
        return (Application) context.getApplicationContext();
    }

    @Override
    public WCRClassJoinInfo getJoinRoomInfo() {
        return joinRoomInfo;
    }

    public void setJoinRoomInfo(WCRClassJoinInfo joinRoomInfo) {
        this.joinRoomInfo = joinRoomInfo;
    }

    @Override
    public RoomLevelConfigInfo getRoomLevelConfigInfo() {
        return roomLevelConfigInfo;
    }

    @Override
    public void setRoomLevelConfigInfo(RoomLevelConfigInfo roomLevelConfigInfo) {
        this.roomLevelConfigInfo = roomLevelConfigInfo;
    }

    @Override
    public void setAward(Award award) {
        this.award = award;
    }

    @Override
    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    /**
     * This setter is not part of WCRSDKContext, so only code holding the concrete type can set
     * what getChatConfig returns.
     */
    public void setChatConfig(ChatConfig chatConfig) {
        this.chatConfig = chatConfig;
    }
}
