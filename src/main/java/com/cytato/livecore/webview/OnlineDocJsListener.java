/*
 * Parses document height and scroll position JSON from page script, exposed as "WCRDocJSSDK", and
 * forwards the numbers to the OnlinePPTExcutor.
 */
package com.cytato.livecore.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.orhanobut.logger.Logger;
import com.cytato.livecore.wrapper.excutor.OnlinePPTExcutor;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineDocJsListener extends JsBaseListener {

    public OnlineDocJsListener(WebView webView,OnlinePPTExcutor excutor) {
        super(webView);
        this.excutor = excutor;
        webView.addJavascriptInterface(this, "WCRDocJSSDK");
    }

    @JavascriptInterface
    public void sendDocContentHeight(String name, String jsonStr)  {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // Missing "pdf_height" gives 0.
            int cHeight=json.optInt("pdf_height");
            //return pdf_height（滚动高度）
            excutor.onWebViewContentChange(cHeight);
            // Stores the latest height on the WebView for readers of its tag.
            webView.setTag(cHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logs the raw JSON even when parsing failed.
        Logger.d(jsonStr);
    }
    @JavascriptInterface
    public void sendDocScrollTopResult(String name, String jsonStr)  {
        try {
            JSONObject json = new JSONObject(jsonStr);
            int top=json.optInt("scroll_top");
            excutor.onWebViewScrollPos(top);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.d(jsonStr);
    }

}
