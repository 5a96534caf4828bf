/*
 * Base class for objects exposed to WebView JavaScript. It holds the context, the WebView and an
 * optional Excutor that receives errors, content height and scroll position. uninit clears both
 * references, and subclasses check webView for null so later calls do nothing.
 */
package com.cytato.liveclass.interfaces.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.orhanobut.logger.Logger;

public class JsBaseListener {


    /**
     * Implemented by the host; OnlineDocJsListener calls the height and scroll methods.
     */
    public static interface Excutor {
        void onError(String name, String data);

        void onWebViewContentChange(int h);

        void onWebViewScrollPos(int y);
    }

    public Excutor excutor;

    protected Context context;
    protected WebView webView;

    public JsBaseListener(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    public void uninit(){
        webView = null;
        context = null;
    }

    /**
     * Logs the error, then forwards it only when an excutor is set.
     */
    @JavascriptInterface
    public void onError(String name, String data) {
        Logger.e("JavascriptInterface onError %s  %s", name, data);
        if (excutor != null) {
            excutor.onError(name, data);
        }
    }

    @JavascriptInterface
    public void pageReady() {

    }
}
