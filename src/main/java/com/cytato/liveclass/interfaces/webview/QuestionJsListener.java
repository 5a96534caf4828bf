/*
 * Forwards a submit-question call from the page's JavaScript to the JsCallBackInterface given at
 * construction. The call is reposted through the WebView onto its UI thread after 1 ms. Calls
 * after uninit and calls with a null callback are ignored.
 */
package com.cytato.liveclass.interfaces.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class QuestionJsListener extends JsBaseListener {

    JsCallBackInterface callBack;

    public QuestionJsListener(Context context, WebView webView, JsCallBackInterface callBack) {
        super(context, webView);
        this.callBack = callBack;
    }

    @JavascriptInterface
    public void submitQuestion(final String result) {
        if (webView == null) return;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.submitQuestion(result);
                }
            }
        },1);
    }


    /**
     * Implemented by the host to receive the submitted result string unchanged.
     */
    public interface JsCallBackInterface {
       void submitQuestion(final String result);
    }
}
