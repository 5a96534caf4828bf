/*
 * Bridges calls from the chat page's JavaScript to a ChatPageNotifyIterface callback. Android runs
 * JavascriptInterface methods on a background thread, so each method reposts its work through
 * webView.postDelayed with a 1 ms delay onto the WebView's UI thread. The callback is read when
 * the Runnable runs, and a null callback drops the event. After uninit clears webView, calls are
 * ignored.
 */
package com.cytato.liveclass.interfaces.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class ChatPageJsListener extends JsBaseListener {

    public ChatPageJsListener(Context context, WebView webView) {
        super(context, webView);
    }

    /**
     * Set through setCallBack and read at run time, so it can be set or replaced after events are
     * posted.
     */
    ChatPageNotifyIterface callBack;

    public void setCallBack(ChatPageNotifyIterface callBack) {
        this.callBack = callBack;
    }

    /**
     * The login state integer is forwarded unchanged.
     */
    @JavascriptInterface
    public void chatloginResponse(final int state){
        if (webView == null) return;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callBack!=null){
                    callBack.loginStateChanged(state);
                }
            }
        },1);
    }

    @JavascriptInterface
    public void onReciveNotice(final String msg){
        if (webView == null) return;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callBack!=null){
                   callBack.noticeNotify(msg);
                }
            }
        },1);
    }

    /**
     * Only the exact string "enable" maps to true; any other value, including null, maps to false.
     */
    @JavascriptInterface
    public void onSelfUnspeakNotify(final String unspeak){
        if (webView == null) return;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callBack==null) return;
                if ("enable".equals(unspeak)){
                    callBack.unspeakState(true);
                }else {
                    callBack.unspeakState(false);
                }
            }
        },1);
    }

    /**
     * The picture URL is passed through unchanged.
     */
    @JavascriptInterface
    public void onClickPicture(final String picurl){
        if (webView == null) return;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callBack!=null){
                    callBack.onClickPicture(picurl);
                }
            }
        },1);
    }
}
