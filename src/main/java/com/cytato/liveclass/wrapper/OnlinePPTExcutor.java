/*
 * init installs a WebViewClient and registers an OnlineDocJsListener, built with this object, as
 * the page's WCRDocJSSDK object. openDoc loads the document URL and creates two fresh
 * ReplaySubjects, one for page-turn scripts and one for scroll scripts; commands push scripts into
 * them, and nothing runs until onPageFinished subscribes the consumers, when each subject replays
 * every buffered script in order and then passes new ones straight through. The consumers run each
 * script in the web view but skip a repeat of the same script within 200 ms. closeDoc drops the
 * subjects, so later commands are ignored until the next openDoc, and a new content height
 * reapplies the last page turn and the scroll ratio.
 */
package com.cytato.liveclass.wrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.OnlineDocCmdGoto;
import com.cytato.liveclass.entity.OnlineDocCmdOpen;
import com.cytato.liveclass.interfaces.webview.JsBaseListener;
import com.cytato.liveclass.interfaces.webview.OnlineDocJsListener;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.widget.CustomWebView;
import com.cytato.scribble.ScribbleView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.ReplaySubject;

import java.util.Locale;

/**
 * Web documents (types 4 and 5) in the document web view: page turns and scrolls arrive as
 * scripts, which are held until the page has loaded and then run in order.
 */
public class OnlinePPTExcutor implements JsBaseListener.Excutor {

    /**
     * Command of the open document, or null when none; its id, type and URL go into the open
     * reports.
     */
    private OnlineDocCmdOpen.Command mDocCmd;
    private CustomWebView webView;
    /**
     * A ReplaySubject keeps every script pushed since openDoc and replays all of them to a new
     * subscriber.
     */
    private ReplaySubject<String> gotoPagereplaySubject;
    private ReplaySubject<String> scrollpageReplaySubject;
    /**
     * Each subject has its own consumer, but both consumers share lastjs and lastExcuteTime from
     * this class.
     */
    private ReplayConsumer gotoPagereplayConsumer;
    private ReplayConsumer scrollPageReplayConsumer;
    /**
     * Last page-turn script, run again when the page's content height changes.
     */
    private String toPageScript;
    private String scrolllPageScript;
    /**
     * Scroll position as a fraction of the content height, so it can be reapplied after the page
     * is laid out at a new height.
     */
    private double rate;
    private ScribbleView scribbleView;
    private OnlineDocJsListener onlineDocJsListener;
    /**
     * Taken at open; onPageFinished reports the load time measured from it.
     */
    private long openDocTime = 0;
    private long lastExcuteTime;
    private String lastjs;
    /**
     * Content height the last scroll was computed for; a change to another height triggers the
     * rerun.
     */
    private int lastheight;

    public void init(Context context, CustomWebView webView, ScribbleView scribbleView) {
        this.webView = webView;
        this.scribbleView = scribbleView;
        // This client's onPageFinished is what releases the buffered scripts; without it they
        // would never run.
        webView.setWebViewClient(new CustomWebViewClient());
        onlineDocJsListener = new OnlineDocJsListener(context, webView, this);
        webView.init(onlineDocJsListener, "WCRDocJSSDK");
    }

    private void initSubject() {
        // New subjects per document, so scripts of an earlier document are never replayed into a
        // new page.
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
            // scripts buffered since openDoc run now, in order
            if (gotoPagereplaySubject != null) {
                gotoPagereplaySubject.subscribe(gotoPagereplayConsumer);
            }
            if (scrollpageReplaySubject != null) {
                scrollpageReplaySubject.subscribe(scrollPageReplayConsumer);
            }
            Logger.d("OnlinePPTExcutor  %s", "onPageFinished url:" + url);
            // After closeDoc loads about:blank the subjects and command are null, so that page's
            // finish subscribes nothing and reports nothing.
            if (mDocCmd != null) {
                // Load time in ms with result code 0: opened at t and finished at t + 850 reports
                // 850.
                ReportManager.reportOpenDocRet(mDocCmd.getDocID(), mDocCmd.getDocType(), mDocCmd.getDocUrl(),
                        (int) (System.currentTimeMillis() - openDocTime), 0, "");
            }
        }
    }

    public void openDoc(OnlineDocCmdOpen openCmd) {
        // Clears per-document state so the page turn and scroll of the previous document do not
        // carry over.
        lastheight = 0;
        rate = 0;
        toPageScript = null;

        initSubject();
        mDocCmd = openCmd.getCommand();
        webView.loadUrl(mDocCmd.getDocUrl());
        // The start time is taken after loadUrl returns; the page itself loads asynchronously and
        // finishes in onPageFinished.
        openDocTime = System.currentTimeMillis();
        ReportManager.reportOpenDoc(mDocCmd.getDocID(), mDocCmd.getDocType(), mDocCmd.getDocUrl(), "");
    }

    /**
     * Closes the document if it is the one shown: the page is emptied and held scripts dropped.
     */
    public void closeDoc(String docId) {
        if (mDocCmd == null || !TextUtils.equals(docId, mDocCmd.getDocID())) return;
        mDocCmd = null;
        gotoPagereplaySubject = null;
        scrollpageReplaySubject = null;
        toPageScript = null;
        // The blank page removes the document from view.
        webView.loadUrl("about:blank");
    }

    public void gotoSlide(OnlineDocCmdGoto gotoCmd) {
        if (gotoPagereplaySubject == null) return; // no document opened yet
        final int pageIndex = gotoCmd.getCommand().getPageIndex();
        final int stepIndex = gotoCmd.getCommand().getStepIndex();
        // With a 0 ms delay the script is built on the UI thread after whatever is already queued
        // there.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // pageIndex is 1-based, the page scripts take a 0-based index
                toPageScript = String.format(Locale.ENGLISH,
                        "javascript:" +
                                "if (window.slideAPI){  window.slideAPI.gotoSlideStep(%1$d, %2$d);} " +
                                "else {  window.enableGotoSlide = true;   window.gotoSlide(%3$d, %4$d);}"
                        , pageIndex - 1, stepIndex, pageIndex - 1, stepIndex);
                // The subject is checked again because the document may be closed before this
                // runs; e.g. page 3, step 1 sends gotoSlideStep(2, 1), and a page index of 0 or
                // less is not sent.
                if (gotoPagereplaySubject != null && pageIndex > 0) {
                    gotoPagereplaySubject.onNext(toPageScript);
                }
            }
        }, 0);
    }

    public void scrolllPage(double scrollRate) {
        if (scrollpageReplaySubject == null) return; // no document opened yet
        // The runnable reads this field when it runs, so a newer ratio set before then is the one
        // applied.
        rate = scrollRate;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scrollpageReplaySubject == null) return;
                scrolllPageScript = String.format(Locale.ENGLISH,
                        "javascript:window.slideAPI.scrollTo(%1$f)", rate * webView.getContentHeight());
                scrollpageReplaySubject.onNext(scrolllPageScript);
                // Records the height used, so onWebViewContentChange reruns only for a different
                // height.
                lastheight = webView.getContentHeight();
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
                // evaluateJavascript exists from API 19; on older versions the script runs as a
                // javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(js, null);
                } else {
                    webView.loadUrl(js);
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

    /**
     * The page has been laid out again at another height: the last page turn and the scroll are
     * run again for it.
     */
    @Override
    public void onWebViewContentChange(final int height) {
        // Acts only on an actual height change and only while a document is open.
        if (lastheight != height && gotoPagereplaySubject != null) {
            lastheight = height;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the document may have been closed before this runs.
                    if (gotoPagereplaySubject == null) return;
                    if (!TextUtils.isEmpty(toPageScript)) {
                        gotoPagereplaySubject.onNext(toPageScript);
                    }
                    // The same ratio against the new height: 0.25 at height 6000 gives
                    // scrollTo(1500.000000).
                    scrolllPageScript = String.format(Locale.ENGLISH,
                            "javascript:window.slideAPI.scrollTo(%1$f)", rate * height);
                    scrollpageReplaySubject.onNext(scrolllPageScript);
                }
            });
        }
    }

    /**
     * Moves the scribble view along with the page's scroll position (given in dp).
     */
    @Override
    public void onWebViewScrollPos(final int pos) {
        if (scribbleView == null) return;
        // The page's position is in dp and is turned into pixels, e.g. 100 dp at density 2.0
        // becomes 200 px.
        final int finalPos = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                pos, webView.getResources().getDisplayMetrics());
        scribbleView.post(new Runnable() {
            @Override
            public void run() {
                // A negative top shifts the scribble layer up by the scrolled amount, so the
                // drawing moves with the page content.
                scribbleView.setTop(-finalPos);
                scribbleView.drawAction();
            }
        });
    }

    @Override
    public void onError(String msgname, String msg) {

    }
}
