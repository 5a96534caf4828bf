package com.cytato.livecore.webview;

/**
 * What the chat page tells the app through the "chatobj" bridge, on the UI thread.
 */
public interface ChatPageNotifyInterface {

    void loginStateChanged(int event);

    void unspeakState(boolean isRoomSilent);

    void onClickPicture(String url);

    void noticeNotify(String noticeMsg);
}
