package com.cytato.liveclass.interfaces.webview;

/**
 * Document events OnlineDocWrapper reports to the screen.
 */
public interface OnlineNotifyInterface {
    void onOpenDoc(String docId);

    void onPageFlip(String docId, int pageIndex, int stepIndex);
}
