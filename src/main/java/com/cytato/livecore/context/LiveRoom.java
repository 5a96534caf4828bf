/*
 * Declares what a room offers the host app once entered: setting up a media player over a local
 * and a remote view for a stream service, leaving the room, and reaching the room's context plus
 * its document, stream and user-state view models.
 */
package com.cytato.livecore.context;

import android.widget.FrameLayout;

import com.cytato.livecore.viewmodels.DocListVM;
import com.cytato.livecore.viewmodels.StreamVM;
import com.cytato.livecore.viewmodels.UserStateVM;
import com.cytato.livecore.wrapper.IMediaCallback;
import com.cytato.livecore.wrapper.IMediaPlayer;

/**
 * The room a host app gets back from LiveSDK.enterRoom.
 */
public interface LiveRoom {

    IMediaPlayer initMediaPlayer(FrameLayout localView, FrameLayout remoteView, String streamService, IMediaCallback iMediaCallback);

    void leaveRoom();

    WCRSDKContext getWcrsdkContext();

    DocListVM getDocListVM();

    StreamVM getStreamVM();

    UserStateVM getUserStateVM();

    void sendAddStream(String streamService);
}
