/*
 * Lets help-page JavaScript request closing its window, exposed as "android", forwarding on the
 * WebView's UI thread to a HelpViewNotifyInterface.
 */
package com.cytato.livecore.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class HelpViewJsListener extends JsBaseListener {

    public void setCallBack(HelpViewNotifyInterface callBack) {
        this.callBack = callBack;
    }

    private HelpViewNotifyInterface callBack;

    public HelpViewJsListener(WebView webView) {
        super(webView);
        webView.addJavascriptInterface(this, "android");
    }

    @JavascriptInterface
    public void closeWindow() {
        if (webView == null) return;
        // Posted so closeWindow runs on the UI thread; without a callback the request is ignored.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != callBack) callBack.closeWindow();
            }
        }, 1);
    }
}
