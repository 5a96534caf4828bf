/*
 * Receives document height and scroll position reports from the page's JavaScript. It parses each
 * JSON string and forwards the integer to the excutor given at construction. Malformed JSON prints
 * a stack trace and forwards nothing; the raw data is logged either way.
 */
package com.cytato.liveclass.interfaces.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.orhanobut.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineDocJsListener extends JsBaseListener {

    public OnlineDocJsListener(Context context,WebView webView, Excutor excutor) {
        super(context, webView);
        this.excutor = excutor;
    }

    @JavascriptInterface
    public void sendDocContentHeight(String name, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // optInt gives 0 when the key is missing or not numeric. Example: {"pdf_height":1200}
            // gives 1200.
            int h = jsonObject.optInt("pdf_height");
            excutor.onWebViewContentChange(h);
            // The height is also kept as the WebView's tag for code that reads it from the view.
            webView.setTag(h);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.d(data);
    }

    @JavascriptInterface
    public void sendDocScrollTopResult(String name, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // Example: {"scroll_top":40} forwards 40; a missing key forwards 0.
            int y = jsonObject.optInt("scroll_top");
            excutor.onWebViewScrollPos(y);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.d(data);
    }
}
