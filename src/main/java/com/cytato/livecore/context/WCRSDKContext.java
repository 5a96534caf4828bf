package com.cytato.livecore.context;

import android.content.Context;

import com.cytato.liveclass.entity.RoomLevelConfigInfo;
import com.cytato.livecore.entity.Award;
import com.cytato.livecore.entity.ChatConfig;
import com.cytato.liveclass.entity.WCRClassJoinInfo;

/**
 * What a room knows about itself: the Android context, the join info and the configuration loaded
 * for the room.
 */
public interface WCRSDKContext {

    Context getContext();

    WCRClassJoinInfo getJoinRoomInfo();

    RoomLevelConfigInfo getRoomLevelConfigInfo();

    void setRoomLevelConfigInfo(RoomLevelConfigInfo roomLevelConfigInfo);

    void setAward(Award award);

    ChatConfig getChatConfig();
}
