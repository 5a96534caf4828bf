/*
 * Shared base for the WebView bridges, holding the WebView and an optional Excutor that receives
 * page errors, scroll and content-height updates.
 */
package com.cytato.livecore.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.orhanobut.logger.Logger;

public class JsBaseListener {
    /**
     * Set by subclasses or callers; when null, onError only logs.
     */
    public Excutor excutor;
    protected WebView webView;

    public JsBaseListener(WebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void pageReady() {}

    @JavascriptInterface
    public void onError(String type, String msg) {
        Logger.e("JavascriptInterface onError %s  %s", type, msg);
        if (null != excutor) {
            excutor.onError(type, msg);
        }
    }

    public interface Excutor {
        void onError(String type, String msg);

        void onWebViewScrollPos(int y);

        void onWebViewContentChange(int cHeight);
    }

}
