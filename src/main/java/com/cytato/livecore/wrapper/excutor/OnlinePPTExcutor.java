/*
 * Drives an online slide document shown in a WebView. openDoc loads the document URL and creates
 * fresh replay subjects. gotoSlide and scrolllPage turn page and scroll commands into JavaScript
 * strings and push them into those subjects. The WebViewClient subscribes a consumer to each
 * subject once the page finishes, so commands sent earlier are replayed then; the consumers run
 * each script on the WebView. Height and scroll callbacks from the JS listener resend the page
 * script with a rescaled scroll and move the ScribbleView to match. Call init first, then openDoc;
 * gotoSlide and scrolllPage do nothing before openDoc.
 */
package com.cytato.livecore.wrapper.excutor;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.orhanobut.logger.Logger;
import com.cytato.livecore.entity.DocCmd;
import com.cytato.livecore.entity.GotoDocPageCmd;
import com.cytato.livecore.entity.ScrollPageMsg;
import com.cytato.livecore.manager.ReportManager;
import com.cytato.livecore.webview.JsBaseListener;
import com.cytato.livecore.webview.OnlineDocJsListener;
import com.cytato.scribble.ScribbleView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.ReplaySubject;

import java.util.Locale;

public class OnlinePPTExcutor implements JsBaseListener.Excutor {

    private DocCmd mDocCmd;
    private WebView webView;
    private ReplaySubject<String> gotoPagereplaySubject;
    private ReplaySubject<String> scrollpageReplaySubject;
    private ReplayConsumer gotoPagereplayConsumer;
    private ReplayConsumer scrollPageReplayConsumer;
    private String toPageScript;
    private String scrolllPageScript;
    private double rate;
    private boolean isRenderComplete;
    private ScribbleView scribbleView;

    /**
     * Must run before openDoc, which calls webView.loadUrl. The listener reports content height
     * and scroll position back to this object.
     */
    public void init(WebView webView, ScribbleView scribbleView) {
        this.webView = webView;
        this.scribbleView = scribbleView;
        webView.setWebViewClient(new CustomWebViewClient());
        onlineDocJsListener = new OnlineDocJsListener(webView, this);
    }

    /**
     * A ReplaySubject keeps every script sent to it and hands them all to a subscriber that
     * arrives later, so scripts sent before the page loads are not lost. New subjects per document
     * keep the previous document's scripts from being replayed.
     */
    private void initSubject() {
        gotoPagereplaySubject = ReplaySubject.create();
        gotoPagereplayConsumer = new ReplayConsumer();

        scrollpageReplaySubject = ReplaySubject.create();
        scrollPageReplayConsumer = new ReplayConsumer();
    }

    class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Subscribing replays every script queued since openDoc, then passes on later ones as
            // they arrive.
            if (gotoPagereplaySubject != null) {
                gotoPagereplaySubject.subscribe(gotoPagereplayConsumer);
            }

            if (scrollpageReplaySubject != null) {
                scrollpageReplaySubject.subscribe(scrollPageReplayConsumer);
            }

            Logger.d("OnlinePPTExcutor  %s", "onPageFinished url:" + url);

            if (mDocCmd != null) {
                // The reported duration is the milliseconds since openDoc set openDocTime.
                ReportManager.reportDocOpenRet(mDocCmd.getDocID(), String.valueOf(mDocCmd.getDocType())
                        , mDocCmd.getDocUrl(), String.valueOf(System.currentTimeMillis() - openDocTime));
            }
        }
    }

    public void openDoc(DocCmd docCmd) {
        // Clears the scroll offset, height, rate and page script so onWebViewContentChange does
        // not reapply the previous document's values.
        mFinalPos = 0;
        lastheight = 0;
        rate = 0;
        toPageScript = null;

        initSubject();
        webView.loadUrl(docCmd.getDocUrl());
        mDocCmd = docCmd;

        openDocTime = System.currentTimeMillis();
    }

    private long openDocTime = 0;
    private long lastExcuteTime;
    private String lastjs;

    public void gotoSlide(GotoDocPageCmd gotoDocPageCmd) {
        if (gotoPagereplaySubject == null) return; // no document opened yet
        // onWebViewContentChange sets this back to true when the content height changes.
        isRenderComplete = false;
        Logger.d("OnlinePPTExcutor gotoSlide %s", gotoDocPageCmd.getDocID());
        gotoSlideInner(gotoDocPageCmd.getDocID(), gotoDocPageCmd.getPageIndex(), gotoDocPageCmd.getStepIndex());
    }

    private void gotoSlideInner(final String docId, final int pageIndex, final int stepIndex) {
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Page indexes arrive 1-based and go out 0-based, so page 3 step 1 becomes
                // gotoSlideStep(2, 1). The script uses slideAPI when the page defines it and falls
                // back to window.gotoSlide otherwise. The string is kept in toPageScript so a
                // later height change can resend it.
                toPageScript = String.format(Locale.CHINESE,
                        "javascript:" +
                                "if (window.slideAPI){  window.slideAPI.gotoSlideStep(%1$d, %2$d);} " +
                                "else {  window.enableGotoSlide = true;   window.gotoSlide(%3$d, %4$d);}"
                        , pageIndex - 1, stepIndex, pageIndex - 1, stepIndex);
                // A page index of 0 or less builds the script but does not send it.
                if (webView != null && pageIndex > 0) {
                    gotoPagereplaySubject.onNext(toPageScript);
                    Logger.d("OnlinePPTExcutor gotoSlideInner %s %s", docId, toPageScript);
                }
            }
        }, 0);
    }

    public void scrolllPage(final ScrollPageMsg scrollPageMsg) {
        if (scrollpageReplaySubject == null) return; // no document opened yet
        // rate is a fraction of content height: rate 0.5 with height 2000 gives
        // scrollTo(1000.000000). Locale.ENGLISH keeps the decimal separator a dot.
        rate = scrollPageMsg.getRate();
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrolllPageScript = String.format(Locale.ENGLISH,
                        "javascript:window.slideAPI.scrollTo(%1$f)", rate * webView.getContentHeight());
                scrollpageReplaySubject.onNext(scrolllPageScript);
                // Recording the height means a later content-change callback with this same height
                // does not resend the scroll.
                lastheight = webView.getContentHeight();
                Logger.d("OnlinePPTExcutor scrolllPage %s %s %s %s", "" + webView.getContentHeight(),
                        "scrollPage rate:" + rate + " " + scrolllPageScript, "" + scrollPageMsg.getPageIndex(),
                        isRenderComplete);
            }
        }, 0);
    }

    class ReplayConsumer implements Observer<String> {

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(String js) {
            long currentMills = System.currentTimeMillis();

            // skip the same script if it was run within the last 200 ms
            if (!js.equals(lastjs) || currentMills - lastExcuteTime > 200) {
                lastExcuteTime = currentMills;
                lastjs = js;
                // evaluateJavascript exists only from KitKat; older versions run the javascript:
                // URL through loadUrl.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(js, null);
                    Logger.d("OnlinePPTExcutor evaluateJavascript %s:", js);
                } else {
                    webView.loadUrl(js);
                    Logger.d("loadUrlJavascript %s:", js);
                }
            }
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    }


    private OnlineDocJsListener onlineDocJsListener;

    private int lastheight;

    private int mFinalPos = 0;

    @Override
    public void onWebViewContentChange(final int height) {
        Logger.d("OnlinePPTExcutor onWebViewContentChange out  %d %d", height, lastheight);
        // Only a new height triggers this. The page script is run again, and the scroll offset is
        // rebuilt from the stored rate and the new height so the relative position holds.
        if (lastheight != height) {
            lastheight = height;
            isRenderComplete = true;
            webView.post(new Runnable() {
                @Override
                public void run() {

                    if (!TextUtils.isEmpty(toPageScript)) {
                        gotoPagereplaySubject.onNext(toPageScript);
                    }

                    scrolllPageScript = String.format(Locale.ENGLISH,
                            "javascript:window.slideAPI.scrollTo(%1$f)", rate * height);
                    scrollpageReplaySubject.onNext(scrolllPageScript);
                }
            });
        }
    }

    @Override
    public void onWebViewScrollPos(final int pos) {
        // Converts pos from dp to pixels; at density 2, a pos of 100 gives 200, and the scribble
        // view moves up by that many pixels.
        final int finalPos = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                pos, webView.getResources().getDisplayMetrics());
        // move the scribble view along with the web page's scroll position
        scribbleView.post(new Runnable() {
            @Override
            public void run() {
                scribbleView.setTop(-finalPos);
                scribbleView.drawAction();
                Logger.d("OnlinePPTExcutor onWebViewScrollPos  %d , %d", pos, finalPos);
                // Saved so resumeScribbleView can restore this offset.
                mFinalPos = finalPos;
            }
        });
    }

    // reapplies the last scroll offset to the scribble view
    public void resumeScribbleView() {
        // An offset of 0 means there is nothing to restore.
        if (mFinalPos != 0 && scribbleView != null) {
            scribbleView.setTop(-mFinalPos);
        }
    }

    @Override
    public void onError(String msgname, String msg) {

    }

}
