/*
 * Drives a document page inside a CustomWebView by loading URLs and injecting javascript:
 * snippets. openDoc loads a cache-busted URL and marks loading unfinished. gotoSlide records the
 * requested page and step, and CustomWebViewClient replays them in onPageFinished when the
 * finished URL matches the current doc. Messages and final scores go to JavaScript function names
 * that the page registers. reset drops the WebView and clears all state.
 */
package com.cytato.liveclass.interfaces.webview;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.OnlineDocInfo;
import com.cytato.liveclass.utils.LogUtils;
import com.cytato.liveclass.widget.CustomWebView;

import java.util.Locale;

public class OnlineDocExecutor {

    CustomWebView mWebView;
    /**
     * False from openDocInner until onPageFinished sets it.
     */
    private boolean mLoadFinished;
    private String mOnlineDocCallback = "";
    private String finalScoreCallback;
    private String finalScoreData;

    private String mCurrentDocUrl = "";
    private String mCurrentDocId = "";
    /**
     * Cached doc, page and step from gotoSlide; -1 means no page or step has been requested.
     */
    private String mCachedDocId = "";
    private int mCachedPageIndex = -1;
    private boolean mIsPageCmdCached;
    private int mCachedStepIndex = -1;

    public void setOnlineDocCallback(String callbackName) {
        this.mOnlineDocCallback = callbackName;
    }

    /**
     * Stores the function name, then two seconds later re-sends the stored finalScoreData. A score
     * that arrived before the page registered its callback is therefore still delivered.
     */
    public void setFinalScoreCallback(String finalScoreCallback) {
        this.finalScoreCallback = finalScoreCallback;
        mWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                finalScoreCallback(finalScoreData);
            }
        },2 * 1000);

    }

    public OnlineDocExecutor(CustomWebView webView) {
        this.mWebView = webView;
        this.mWebView.setWebViewClient(new CustomWebViewClient());
        this.mWebView.setWebChromeClient(new CustomWebChromeClient());
    }

    class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            if (mWebView != null) {
                mWebView.setProgress(newProgress);
            }
            super.onProgressChanged(webView, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
        }
    }

    public void sendMsgToLocalDoc(String msg, String body) {
        if (mWebView != null && !TextUtils.isEmpty(mOnlineDocCallback)) {
            // body is inserted as-is, so it must already be JSON text. Example: msg "a" with body
            // {"x":1} gives {"msg": "a", "body":{"x":1}}.
            String arg = String.format("{\"msg\": \"%s\", \"body\":%s}", msg, body);
            // The try/catch inside the script routes page errors to window.WCRDocSDK.log instead
            // of aborting the script.
            String js = String.format("javascript:try{%s(%s);}catch(e){window.WCRDocSDK.log(e);}", mOnlineDocCallback, arg);
            mWebView.loadUrl(js);
        } else {
            Logger.e("LCSDKLOG", "sendCmdToLocalDoc para empty");
        }
    }

    public void openDoc(OnlineDocInfo docInfo) {
        // A doc with the same id as the current one is not reloaded, so the page keeps its
        // position.
        if (this.mCurrentDocId.equals(docInfo.getDocId())) return;
        openDocInner(docInfo.getDocUrl(), docInfo.getDocId());
    }

    /**
     * A non-null argument replaces the stored data, and null reuses it. The script is sent only
     * when the WebView, the function name and the data are all present.
     */
    public void finalScoreCallback(String finalScoreData) {
        if (finalScoreData != null) {
            this.finalScoreData = finalScoreData;
        }
        if (mWebView != null && !TextUtils.isEmpty(finalScoreCallback) && this.finalScoreData != null) {
            String js = String.format("javascript:try{%s(%s);}catch(e){window.WCRDocSDK.log(e);}", finalScoreCallback, this.finalScoreData);
            mWebView.loadUrl(js);
        } else {
            Logger.e("sendCmdToLocalDoc para empty");
        }
    }

    /**
     * Commands for a doc other than the current one are ignored. The page and step are cached,
     * then run now if loading has finished or deferred until onPageFinished otherwise.
     */
    public void gotoSlide(String docID, int pageID, int stepID) {
        if (TextUtils.isEmpty(docID)) return;
        if (!docID.equals(this.mCurrentDocId)) return;
        this.mCachedDocId = docID;
        this.mCachedPageIndex = pageID;
        this.mCachedStepIndex = stepID;
        if (this.mLoadFinished) {
            gotoSlideInner(pageID, stepID);
        } else {
            this.mIsPageCmdCached = true;
        }
    }

    public void sendCmdToDoc(String cmd, String data) {
        if (TextUtils.isEmpty(cmd) || TextUtils.isEmpty(data)) {
            Logger.e("sendCmdToDoc para empty");
            return;
        }
        sendMsgToLocalDoc(cmd, data);
    }


    /**
     * Loads the URL as given: no rand suffix and no change to the current-doc state.
     */
    public void openDoc(String pdfUrl) {
        if (mWebView != null) {
            mWebView.loadUrl(pdfUrl);
        }
    }

    /**
     * pageID is 1-based and is converted to 0-based; pageID 0 or below is ignored. Example: page
     * 3, step 2 becomes window.gotoSlide(2, 2).
     */
    public void gotoSlide(int pageID, int stepID) {
        String orgPageJs = "javascript:window.enableGotoSlide = true; window.gotoSlide(%1$d, %2$d);";
        // Locale.ENGLISH keeps %d digits ASCII whatever the device locale.
        String pageJs = String.format(Locale.ENGLISH, orgPageJs, pageID - 1, stepID);
        if (mWebView != null && pageID > 0) {
            mWebView.loadUrl(pageJs);
        }
    }

    private void openDocInner(String pdfUrl, String docId) {
        if (mWebView != null) {
            this.mCurrentDocId = docId;
            this.mCurrentDocUrl = getRandCurrentDocUrl(pdfUrl);
            this.mLoadFinished = false;
            mWebView.loadUrl(this.mCurrentDocUrl);
        }
    }

    /**
     * Appends rand = current ms mod 100000 (0 to 99999) so the WebView fetches afresh. Example:
     * "a.html?x=1" becomes "a.html?x=1&rand=12345". A URL already containing "?rand" is returned
     * unchanged.
     */
    private String getRandCurrentDocUrl(String docUrl) {
        if (docUrl.contains("?rand")) return docUrl;
        long rand = System.currentTimeMillis() % 100000;
        if (docUrl.contains("?")) {
            docUrl = docUrl + "&" + "rand" + "=" + rand;
        } else {
            docUrl = docUrl + "?" + "rand" + "=" + rand;
        }
        return docUrl;
    }

    /**
     * Uses window.slideAPI.gotoSlideStep when the page defines it, otherwise window.gotoSlide.
     * Both receive the 0-based page.
     */
    private void gotoSlideInner(int pageID, int stepID) {
        String orgPageJs = "javascript:if (window.slideAPI){ " +
                " window.slideAPI.gotoSlideStep(%1$d, %2$d);" +
                "} else { " +
                " window.enableGotoSlide = true;  " +
                " window.gotoSlide(%3$d, %4$d);" +
                "}";
        String pageJs = String.format(Locale.ENGLISH, orgPageJs, pageID - 1, stepID, pageID - 1, stepID);
        if (mWebView != null && pageID > 0) {
            mWebView.loadUrl(pageJs);
        }
    }

    public void reset() {
        mWebView = null;
        mCachedDocId = "";
        mLoadFinished = false;
        mIsPageCmdCached = false;
        mOnlineDocCallback = "";
        mCurrentDocId = "";
        mCurrentDocUrl = "";
        mCachedPageIndex = -1;
        mCachedStepIndex = -1;
    }


    public class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Every navigation is loaded in this same WebView, and returning true stops the system
            // from handling it elsewhere.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // getOriginalUrl is the URL first requested before redirects, so a redirected doc load
            // still matches mCurrentDocUrl.
            String originalUrl = webView.getOriginalUrl();
            LogUtils.getInstance().e("Doc:", "onPageFinished:" + url);
            mLoadFinished = true;
            boolean isUrlEqual = (!TextUtils.isEmpty(originalUrl) && originalUrl.equals(mCurrentDocUrl)) || url.equals(mCurrentDocUrl);
            // Replays the cached slide only for the current doc's page. If no page was cached, the
            // -1 index fails the pageID > 0 check inside gotoSlideInner.
            if (isUrlEqual && mCurrentDocId.equals(mCachedDocId)) {
                gotoSlideInner(mCachedPageIndex, mCachedStepIndex);
                mIsPageCmdCached = false;
                LogUtils.getInstance().e("Doc:", "onPageFinished slide cached page" + url);
            }

        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }
    }
}
