/*
 * Bridges chat-page JavaScript events to a ChatPageNotifyInterface callback registered on the
 * WebView as "chatobj". Each bridge method posts a short delayed task to the WebView so the
 * callback runs on its UI thread rather than the JavaScript bridge thread.
 */
package com.cytato.livecore.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class ChatPageJsListener extends JsBaseListener {

    public void setCallBack(ChatPageNotifyInterface callBack) {
        this.callBack = callBack;
    }

    /**
     * Read when each posted task runs, so a callback set after an event was posted still receives
     * it; null means events are dropped.
     */
    ChatPageNotifyInterface callBack;

    public ChatPageJsListener(WebView webView) {
        super(webView);
        // Page script reaches these methods as window.chatobj.
        webView.addJavascriptInterface(this, "chatobj");
    }

    @JavascriptInterface
    public void chatloginResponse(int event) {
        if (webView == null) return;
        // The 1 ms postDelayed hands the work to the WebView's UI thread, because
        // JavascriptInterface methods are invoked on a background thread.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != callBack) callBack.loginStateChanged(event);
            }
        }, 1);
    }

    @JavascriptInterface
    public void onReciveNotice(String data) {
        if (webView == null) return;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != callBack) callBack.noticeNotify(data);
            }
        }, 1);
    }

    @JavascriptInterface
    public void onSelfUnspeakNotify(String itemidList) {
        if (webView == null) return;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the exact string "enable" maps to true; any other value, including null,
                // yields false.
                if (null != callBack) callBack.unspeakState("enable".equals(itemidList));
            }
        }, 1);
    }

    @JavascriptInterface
    public void onClickPicture(final String picurl) {
        if (webView == null) return;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != callBack) {
                    callBack.onClickPicture(picurl);
                }
            }
        }, 1);
    }
}
