/*
 * Creates a live room for an Android context and starts joining it with the given join info,
 * reporting the outcome through the launch listener.
 */
package com.cytato.livecore;

import android.content.Context;

import com.cytato.livecore.context.LiveRoom;
import com.cytato.livecore.context.LiveRoomImpl;
import com.cytato.livecore.context.WCRError;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.livecore.listener.WCRLaunchListener;

public class LiveSDK {
    public static LiveRoom enterRoom(Context context, WCRClassJoinInfo joinInfo, WCRLaunchListener listener) {
        // A null context throws at once, while null join info is reported as error -6 and returns
        // a room that never started joining.
        if (context == null)
            throw new NullPointerException("context is null");
        LiveRoomImpl liveRoom = new LiveRoomImpl(context);
        if (joinInfo == null) {
            if (listener != null)
                listener.onLaunchError(new WCRError(-6, "joininfo is null"));
            return liveRoom;
        }
        liveRoom.joinRoom(joinInfo, listener);
        return liveRoom;
    }

}
