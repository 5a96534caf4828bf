/*
 * Drives an in-class quiz page shown in a WebView, starting and stopping it from JSON "start" and
 * "stop" commands on the class message channel. init wires a JavaScript bridge whose submit
 * callback feeds dealAnswerResult, which sends the answer to the teacher, posts it over HTTP and
 * hides the page. processMessage tracks the open question through questionId and curQuestion, and
 * the nested clients reveal the view after the first page load and switch failing pages to a
 * backup host. Every public entry except uninit does nothing until init has run, and uninit clears
 * that flag so init can run again.
 */
package com.cytato.liveclass.wrapper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.liveclass.entity.OnlineTestCmdMsg;
import com.cytato.liveclass.entity.OnlineTestCmdTypeParser;
import com.cytato.liveclass.entity.OnlineTestResultMsg;
import com.cytato.liveclass.interfaces.webview.QuestionJsListener;
import com.cytato.liveclass.interfaces.webview.QuestionNotifyInterface;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.MsgChannelManager;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.manager.RequestManager;
import com.cytato.liveclass.request.StringRequest;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.Json;
import com.cytato.liveclass.utils.UrlConfig;
import com.cytato.liveclass.widget.CustomWebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class QuestionViewWrapper {
    CustomWebView mWebView;
    private Context mContext;
    /**
     * Id of the open question, or -1 when none is open; processMessage compares incoming command
     * ids against it.
     */
    private int questionId = -1;
    private boolean mIsInit;
    /**
     * Counts backup-host swaps since the last openQuestion; onReceivedHttpError stops swapping
     * once it exceeds 2, allowing at most three.
     */
    private int mRetryCount = 0;
    /**
     * False from openQuestion until the first onPageFinished, so the view is revealed only once
     * per question even if retries or redirects finish more pages.
     */
    private boolean mLoadFinished;

    private OnlineTestCmdMsg curQuestion;
    QuestionJsListener jsCallBack;
    QuestionNotifyInterface notifyBack;

    public void init(Context ctx, CustomWebView webView, QuestionNotifyInterface callback){
        // Repeated calls are ignored, so the first web view and callback stay bound until uninit.
        if(mIsInit){
            return;
        }

        mContext = ctx;
        mWebView = webView;
        notifyBack = callback;

        // The page's submit call is routed to dealAnswerResult, which handles the answer only
        // while curQuestion is set and the answer is non-empty.
        jsCallBack = new QuestionJsListener(mContext, webView, new QuestionJsListener.JsCallBackInterface() {
            @Override
            public void submitQuestion(String answer) {
                dealAnswerResult(answer);
            }
        });
        webView.init(jsCallBack, "android");
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        mIsInit = true;
    }

    public void teacherStateChanged(boolean isOnline){
        if(!mIsInit){
            return;
        }

        // A teacher going offline hides the quiz; coming online does nothing, as the next "start"
        // command reopens it.
        if(!isOnline){
            closeQuestion();
        }
    }

    public void processMessage(String strMsg){
        if(!mIsInit){
            return;
        }

        if(TextUtils.isEmpty(strMsg)){
            FileLoger.Log("error", "QuestionViewWrapper processMessage jsonstr is null");
            return;
        }
        FileLoger.Log("onlinetest", "processMessage" + strMsg);
        Logger.d("onlinetest:processMessage:jsonstr");

        // Parsed twice: first into a generic shape just to read id and cmd, then, for "start",
        // into the full message that carries url and args.
        OnlineTestCmdTypeParser parser = Json.get().toObject(strMsg, OnlineTestCmdTypeParser.class);
        int id = parser.getCommand().getId();
        String cmd = parser.getCommand().getCmd();
        if("start".equals(cmd)){
            OnlineTestCmdMsg msg = Json.get().toObject(strMsg, OnlineTestCmdMsg.class);
            // curQuestion is replaced before the duplicate check, so a repeated start still
            // updates the data later used for the answer report.
            curQuestion = msg;
            String url = msg.getCommand().getUrl();
            String type = msg.getCommand().getArgs().getType();
            ReportManager.reportRecvPrimaryMessage("onlineTest", url, cmd + "," + id + "," + type + "," + url);
            // A start whose id equals the open question is dropped; e.g. start 7 then start 7
            // opens only once, but after closeQuestion resets questionId to -1 the same id can
            // open again.
            if(questionId == id){
                FileLoger.Log("onlinetest", "start question error:same id");
                return;
            }
            questionId = id;
            openQuestion(url,type);
        }
        else if("stop".equals(cmd)){
            // Only a stop matching the open id closes it; with question 7 open, stop 8 is ignored
            // and stop 7 closes.
            if(questionId != id){
                FileLoger.Log("onlinetest", "stop question error:same id");
                return;
            }
            closeQuestion();
        }
    }

    public void uninit(){
        // Cancels the report POST from apiReportResult, which is tagged with this wrapper.
        RequestManager.cancelPendingRequests(this);
        if(jsCallBack != null) {
            jsCallBack.uninit();
            jsCallBack = null;
        }
        if(mWebView != null){
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        mContext = null;
        mWebView = null;
        mIsInit = false;
    }

    private void openQuestion(String url, String type){
        mWebView.loadUrl("http://test-aly-nclient.lessonhost.example/question/answer");
        if(TextUtils.isEmpty(url)){
            url = UrlConfig.QUESTION_PAGE_ADDRESS;
        }
        // Builds the final address, e.g. page P and type T give "P?clienttype=app&questiontype=T";
        // an empty url falls back to UrlConfig.QUESTION_PAGE_ADDRESS.
        String urlParam = url + "?clienttype=app";
        url = urlParam + "&questiontype=";
        url += type;
        // Cleared before loading so dealLoadFinished reveals the view for this question, and the
        // retry budget is reset for the new page.
        mLoadFinished = false;
        mWebView.loadUrl(url);
        mRetryCount = 0;
    }

    private void closeQuestion(){
        // Resetting to -1 lets a later start reuse the same id; curQuestion is kept.
        questionId = -1;
        if(notifyBack != null) {
            notifyBack.displayQuestionView(false);
        }
    }

    private void dealAnswerResult(String answer){
        if(!mIsInit){
            return;
        }

        if(curQuestion == null){
            FileLoger.Log("error", "question view wrapper dealAnswerResult:no question");
            return;
        }

        if(TextUtils.isEmpty(answer)){
            FileLoger.Log("error", "question view wrapper dealAnswerResult:result is empty");
            return;
        }

        // Order: directional message to the teacher, then the HTTP report, then hiding the view;
        // both sends are asynchronous and their failures are only logged.
        sendResultMsg(answer);
        apiReportResult(answer);
        closeQuestion();
    }

    private void sendResultMsg(String answer){
        OnlineTestResultMsg resultMsg = new OnlineTestResultMsg();
        resultMsg.setApi("onlineTest");
        resultMsg.setVersion("1.0");
        OnlineTestResultMsg.Command.Question arg = new OnlineTestResultMsg.Command.Question();
        // qid carries the question's tid, while the command id echoes the id from the start
        // command so the teacher can match the reply.
        arg.setQid(curQuestion.getCommand().getArgs().getTid());
        arg.setQoption(answer);

        OnlineTestResultMsg.Command command = new OnlineTestResultMsg.Command();
        command.setCmd("report");
        command.setId(curQuestion.getCommand().getId());
        command.setArgs(arg);

        resultMsg.setCommand(command);
        String strJson = Json.get().toJson(resultMsg);
        String teacherID = LiveClassManager.getInstance().getClassInfo().getClassInfo().getTeacherID();
        // Sent only to the teacher id from the class info rather than broadcast.
        MsgChannelManager.getInstance().sendDirectionalMsg(strJson, teacherID, new MsgChannelManager.SendListener() {
            @Override
            public void OnResponse(MsgResultBase result) {
                if(!result.isSuccess()){
                    FileLoger.Log("error", "QuestionViewWrapper send msg failed");

                }
            }
        });
    }

    private void apiReportResult(String answer){
        String url = UrlConfig.FC_PAGE_HOST + "/question/result";

        Map<String,String> params = new HashMap<>();
        params.put("cid", LiveClassManager.getInstance().getClassInfo().getClassInfo().getRealClassID());
        params.put("ctype", "5");
        params.put("uid", LiveClassManager.getInstance().getClassInfo().getUser().getUserId());
        params.put("uname", LiveClassManager.getInstance().getClassInfo().getUser().getUserName());
        params.put("umobile", LiveClassManager.getInstance().getClassInfo().getUser().getPhoneNumber());
        // Formatted with Locale.ENGLISH so the number is written in ASCII digits whatever the
        // device locale is.
        params.put("tid", String.format(Locale.ENGLISH, "%d", curQuestion.getCommand().getArgs().getTid()));
        params.put("type", curQuestion.getCommand().getArgs().getType());
        params.put("option", answer);

        // No success listener is given; the wrapper is passed as the request tag so uninit can
        // cancel it.
        RequestManager.executeRequest(Request.Method.POST, url, params,
                null, new StringRequest.ErrorListener() {
                    @Override
                    public void onErrorResponse(Request request, VolleyError error) {
                        FileLoger.Log("error", "QuestionViewWrapper api send report result failed");
                    }
                }, this);
    }

    public class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every navigation in this same WebView and returns true, so links stay inside
            // the quiz view instead of going to another app.
            view.loadUrl(url);
            Logger.e("customWebView %s", "shouldOverrideUrlLoading url---> " + url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dealLoadFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * The platform calls this callback only from API 23, so older devices never retry on a
         * backup host.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            // Past three swaps further HTTP errors are ignored until the next openQuestion resets
            // the count.
            if(mRetryCount > 2){
                return;
            }

            int statusCode = errorResponse.getStatusCode();
            String orignalUrl = request.getUrl().toString();
            Logger.e("customWebView %s", "onReceivedHttpError statusCode:" + statusCode + " orignalUrl---> " + orignalUrl);
            // On a 500/502 of the page itself from a primary client host, retry once on the matching
            // backup ("aly-") host; only the host is renamed, not the clienttype parameter
            if((statusCode == 500 || statusCode == 502) && request.isForMainFrame()
                    && !TextUtils.isEmpty(orignalUrl) && orignalUrl.contains("lessonhost.example")
                    && !orignalUrl.contains("aly-client") && !orignalUrl.contains("aly-xclient") && !orignalUrl.contains("aly-nclient")){
                // Favicon requests are left alone.
                if(orignalUrl.contains("favicon.ico")){
                    Logger.e("customWebView %s", "favicon.ico");
                    return;
                }

                // "xclient" and "nclient" are tested before plain "client" because both contain
                // "client"; taken in the other order, "nclient" would become "naly-client" instead
                // of "aly-nclient".
                if(orignalUrl.contains("xclient")){
                    String newUrl = orignalUrl.replace("xclient", "aly-xclient");
                    if(mWebView != null){
                        mWebView.loadUrl(newUrl);
                        Logger.e("customWebView %s", "onReceivedHttpError statusCode:" + statusCode + " newUrl---> " + newUrl);
                        mRetryCount++;
                        ReportManager.reportInLinePageChange(orignalUrl,newUrl);
                    }
                }
                else if(orignalUrl.contains("nclient")){
                    String newUrl = orignalUrl.replace("nclient", "aly-nclient");
                    if(mWebView != null){
                        mWebView.loadUrl(newUrl);
                        Logger.e("customWebView %s", "onReceivedHttpError statusCode:" + statusCode + " newUrl---> " + newUrl);
                        mRetryCount++;
                        ReportManager.reportInLinePageChange(orignalUrl,newUrl);
                    }
                }
                else if(orignalUrl.contains("client")) {
                    // replaceFirst renames only the first "client", which is normally the host.
                    String newUrl = orignalUrl.replaceFirst("client", "aly-client");
                    if(mWebView != null){
                        mWebView.loadUrl(newUrl);
                        Logger.e("customWebView %s", "onReceivedHttpError statusCode:" + statusCode + " newUrl---> " + newUrl);
                        ReportManager.reportInLinePageChange(orignalUrl,newUrl);
                        mRetryCount++;
                    }
                }
            }
        }

        private void dealLoadFinished(WebView view, String url) {
            // Page loads that finish after uninit has cleared mWebView are ignored.
            if(mWebView == null){
                return;
            }
            Logger.d("question:onPageFinished:" + url);
            FileLoger.Log("question:", "onPageFinished:" + url);
            if(!mLoadFinished && notifyBack != null){
                notifyBack.displayQuestionView(true);
            }
            mLoadFinished = true;
        }
    }

    /**
     * Only delegates to the default behaviour.
     */
    public class CustomWebChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

    }
}
