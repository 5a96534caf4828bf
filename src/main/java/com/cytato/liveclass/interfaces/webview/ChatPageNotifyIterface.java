package com.cytato.liveclass.interfaces.webview;

/**
 * What the chat page tells the native side (through ChatPageJsListener).
 */
public interface ChatPageNotifyIterface {
    void loginStateChanged(int state);

    void noticeNotify(String notice);

    void unspeakState(boolean unspeak);

    void onClickPicture(String url);
}
