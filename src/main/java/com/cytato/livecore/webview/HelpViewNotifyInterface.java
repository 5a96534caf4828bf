package com.cytato.livecore.webview;

/**
 * The help page asks to be closed through the "android" bridge, on the UI thread.
 */
public interface HelpViewNotifyInterface {

    void closeWindow();
}
