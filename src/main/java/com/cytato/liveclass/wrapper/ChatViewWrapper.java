/*
 * Hosts the class chat page in a WebView and drives it by running JavaScript through loadUrl. Page
 * events come back through a ChatPageJsListener that is registered under the name chatobj. init
 * loads the page URL taken from cloud config. enterRoom waits for onPageFinished if the page is
 * still loading, then builds a config object and a room object from the current class and passes
 * both to window.ENTRY in that order. Login, notice, mute and picture events from the page update
 * local room state and are forwarded to the activity callback. uninit leaves the room, destroys
 * the WebView, and turns the public methods other than init, and the page callbacks, into no-ops
 * until init runs again.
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
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.ChatConfigInfo;
import com.cytato.liveclass.entity.ChatRoomInfo;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.interfaces.webview.ChatPageJsListener;
import com.cytato.liveclass.interfaces.webview.ChatPageNotifyIterface;
import com.cytato.liveclass.manager.CloudConfigManager;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.Json;
import com.cytato.liveclass.widget.CustomWebView;

public class ChatViewWrapper {

    private Context mContext;
    CustomWebView mWebView;
    ChatPageJsListener jsCallBack;

    /**
     * True only after the page last reported a login result of 1; sendChatMsg refuses to send
     * while this is false.
     */
    private boolean mIsInRoom;
    /**
     * Set once leaveRoom has sent the leave call, so a second uninit path does not send it again;
     * enterRoom clears it.
     */
    private boolean mIsLogOut;

    ChatPageNotifyIterface callBackToActivity;

    /**
     * Last notice forwarded to the activity. It starts empty, so an empty first notice, or a
     * repeat of the current one, is not forwarded.
     */
    private String noticeMsg = "";

    /**
     * False from loadPage until onPageFinished; enterRoom only talks to the page while this is
     * true.
     */
    private boolean mLoadFinished;
    /**
     * Records an enterRoom call made before the page finished loading, so dealLoadFinished can
     * replay it.
     */
    private boolean mWaitforJoin;

    /**
     * Counts the alternate-host reloads done by onReceivedHttpError since the last loadPage. Once
     * it passes 2 no more switches happen, so there are at most three per page load.
     */
    private int mRetryCount = 0;

    /**
     * Guards the public entry points and every page callback; false before init and after uninit.
     */
    private boolean isInit;


    /**
     * Must run before any other call. The listener is built and given its callback before
     * mWebView.init registers it. The clients are set before loadPage, so page-finished and
     * HTTP-error handling apply to the very first load.
     */
    public void init(Context context, CustomWebView webView, ChatPageNotifyIterface callBack) {
        isInit = true;
        mContext = context;
        mWebView = webView;

        callBackToActivity = callBack;

        jsCallBack = new ChatPageJsListener(mContext, mWebView);

        jsCallBack.setCallBack(new ChatPageNotifyIterface() {
            @Override
            public void loginStateChanged(int loginResponse) {
                if (!isInit) {
                    return;
                }

                // Any response other than 1 counts as out of the room; for example, 0 and -1 both
                // clear mIsInRoom.
                if (loginResponse == 1) {
                    mIsInRoom = true;
                } else {
                    mIsInRoom = false;
                }

                callBackToActivity.loginStateChanged(loginResponse);
            }

            @Override
            public void noticeNotify(String notice) {
                if (!isInit) {
                    return;
                }

                // Drops repeats: if the page sends A, A, B, the activity receives A and then B.
                if (!noticeMsg.equals(notice)) {
                    noticeMsg = notice;
                    callBackToActivity.noticeNotify(notice);
                }
            }

            @Override
            public void unspeakState(boolean state) {
                if (!isInit) {
                    return;
                }

                callBackToActivity.unspeakState(state);
            }

            @Override
            public void onClickPicture(String message) {
                if (!isInit) {
                    return;
                }
                // Empty or null picture messages are not forwarded.
                if (!TextUtils.isEmpty(message)) {
                    callBackToActivity.onClickPicture(message);
                }
            }
        });

        // Exposes jsCallBack to page script under the name chatobj.
        mWebView.init(jsCallBack, "chatobj");

        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setWebChromeClient(new CustomWebChromeClient());


        loadPage();
    }

    /**
     * Called before the page has loaded, it only sets mWaitforJoin and returns, and
     * dealLoadFinished calls it again once loading ends. Clearing mIsLogOut re-arms leaveRoom for
     * the next uninit.
     */
    public void enterRoom() {
        if (!isInit) {
            return;
        }
        if (!mLoadFinished) {
            mWaitforJoin = true;
            return;
        }
        mIsLogOut = false;

        enterRoomInner();
    }

    public void sendChatMsg(String message) {
        if (!isInit) {
            return;
        }
        // When not logged in, it shows a short toast and drops the message rather than queuing it.
        if (mIsInRoom) {
            sendChatMsgInner(message);
        } else {
            Toast.makeText(mContext, "掉线了，请稍侯再发消息！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts both strings into the JS call as single-quoted literals. The call does nothing if
     * the page has not defined window.CHAT.
     */
    public void classStateChangedTip(String pageState, String reason) {
        if (!isInit) {
            return;
        }
        if (mWebView == null) {
            return;
        }

        String url = String.format("javascript:if (window.CHAT){ window.CHAT.displayClassOperateFromClient('%s','%s');}", pageState, reason);
        FileLoger.Log("chat", "class state to js:" + url);
        Logger.d("chat:class state to js:" + url);
        mWebView.loadUrl(url);

    }

    public void uninit() {
        if (!isInit) {
            return;
        }
        // The JS listener is torn down first, so page events arriving during teardown are not
        // forwarded.
        if (jsCallBack != null) {
            jsCallBack.uninit();
            jsCallBack = null;
        }

        // leaveRoom has to run before destroy because it needs the live WebView to deliver the
        // leave call.
        leaveRoom();

        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
        }

        mContext = null;
        mWebView = null;
        jsCallBack = null;

        isInit = false;
    }

    private void leaveRoom() {
        if (!mIsLogOut) {
            leaveRoomToJS();

            mIsLogOut = true;
        }
    }

    /**
     * Resets mLoadFinished so that enterRoom defers until this load finishes. Also resets the
     * retry budget used for host switching.
     */
    private void loadPage() {
        if (mWebView == null) {
            return;
        }
        String url = CloudConfigManager.getInstance().getChatPageUrl();
        FileLoger.Log("chat", url);
        Logger.d("LCSDKLOG", "chat:load page:" + url);
        mLoadFinished = false;
        mWebView.loadUrl(url);
        mRetryCount = 0;
    }

    /**
     * Stops with only a log line when the server address is empty. Otherwise it sends the chat
     * config and then the room info, each as JSON, so the page has its config before the enter
     * call, and then reports the address.
     */
    private void enterRoomInner() {
        Logger.d("chat enterRoomInner start");
        if (mWebView == null) {
            return;
        }

        String address = LiveClassManager.getInstance().getServerAddress();

        if (TextUtils.isEmpty(address)) {
            FileLoger.Log("chat", "error happened:server address is null");
            return;
        }

        ChatConfigInfo configInfo = new ChatConfigInfo();
        configInfo.setAddress(address);
        configInfo.setChanneltype(2);
        configInfo.setLogmode(0);
        configInfo.setLanguage(0);
        ChatConfigInfo.UserInfo userInfo = new ChatConfigInfo.UserInfo();
        WCRClassJoinInfo.User classUser = LiveClassManager.getInstance().getClassInfo().getUser();
        userInfo.setUserid(classUser.getUserId());
        userInfo.setUsername(classUser.getUserName());
        userInfo.setRole(classUser.getUserRole());
        userInfo.setAvatar(classUser.getAvatar());
        userInfo.setCode(classUser.getUserCode());
        String token = classUser.getUserToken();
        // When getIsZhiboyun returns 1, the token gets the HTTP Bearer scheme prefix: abc becomes
        // "Bearer abc", and an empty token becomes an empty string. In other cases the token is
        // passed on unchanged.
        if (1 == LiveClassManager.getInstance().getClassInfo().getClassInfo().getIsZhiboyun()) {
            if (!TextUtils.isEmpty(token)) {
                token = "Bearer " + token;
            } else {
                token = "";
            }
        }
        userInfo.setToken(token);
        configInfo.setUser(userInfo);
        setChatConfigToJS(Json.get().toJson(configInfo));

        ChatRoomInfo roomInfo = new ChatRoomInfo();

        WCRClassJoinInfo.ClassInfo classInfo = LiveClassManager.getInstance().getClassInfo().getClassInfo();
        roomInfo.setRoomid(classInfo.getClassID());
        roomInfo.setClassmode(3);
        // In that same mode the institution id is fixed at 0. Otherwise the string id is parsed,
        // and a non-numeric value throws NumberFormatException.
        if (1 == LiveClassManager.getInstance().getClassInfo().getClassInfo().getIsZhiboyun()) {
            roomInfo.setInstitutionid(0);
        } else {
            roomInfo.setInstitutionid(Integer.parseInt(classInfo.getInstitutionID()));
        }
        // Playmode 2 is chosen when the class state equals ClassStatus.CLASS_OVER, and 1 for any
        // other state.
        if (classInfo.getClassState() == ClassStatus.CLASS_OVER) {
            roomInfo.setPlaymode(2);
        } else {
            roomInfo.setPlaymode(1);
        }
        enterRoomToJS(Json.get().toJson(roomInfo));
        ReportManager.reportTipInfo("4", address);
    }


    /**
     * Newlines are stripped from the JSON so the javascript: URL stays on one line inside the
     * quoted argument.
     */
    private void setChatConfigToJS(String config) {
        if (mWebView == null) {
            return;
        }
        String url = String.format("javascript:if (window.ENTRY){ window.ENTRY.setConfigInfo('%s');}", config.replace("\n", ""));
        FileLoger.Log("chat", "set config:" + url);
        Logger.d("chat:set config:" + url);
        mWebView.loadUrl(url);
    }

    /**
     * Backslashes are doubled before quotes and line breaks are escaped, so the escape backslashes
     * added later are not doubled again. For example, a'b becomes a\'b and a line break becomes
     * \n. The log lines record the unescaped text.
     */
    private void sendChatMsgInner(String msg) {
        if (mWebView == null) {
            return;
        }
        // escape the message so it stays a single JS string literal
        String escaped = msg.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n");
        String url = String.format("javascript:if (window.CHAT){ window.CHAT.sendChatMsg('%s');}", escaped);
        FileLoger.Log("chat", "send chat msg:" + msg);
        Logger.d("chat:send chat msg:" + msg);
        mWebView.loadUrl(url);
    }

    /**
     * Passes the room JSON as it is, inside single quotes; the call runs only if window.ENTRY
     * exists.
     */
    private void enterRoomToJS(String roomInfo) {
        if (mWebView == null) {
            return;
        }
        String url = String.format("javascript:if (window.ENTRY){ window.ENTRY.enterRoom('%s');}", roomInfo);
        FileLoger.Log("chat", "enter room:" + url);
        Logger.d("chat:enter room:" + url);
        mWebView.loadUrl(url);
    }

    private void leaveRoomToJS() {
        if (mWebView == null) {
            return;
        }
        String url = "javascript:if (window.ENTRY){window.ENTRY.leaveRoom();}";
        FileLoger.Log("chat", "leave room:" + url);
        Logger.d("chat:leave room:" + url);
        mWebView.loadUrl(url);
    }


    /**
     * Keeps all navigation inside this WebView, marks when loading completes, and on server errors
     * reloads the main page from an alternate host name.
     */
    public class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation loads in this same view; returning true tells WebView the URL has
            // already been handled.
            view.loadUrl(url);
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
         * WebView calls this only on API 23 and later. A switch happens only for a 500 or 502 on
         * the main frame, for a URL that contains the domain string checked below and is not yet
         * on an aly- host.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (mRetryCount > 2) {
                return;
            }

            int statusCode = errorResponse.getStatusCode();

            String url = request.getUrl().toString();
            Logger.e("customWebView %s", "onReceivedHttpError statusCode:" + statusCode + " orignalUrl---> " + url);
            if ((500 != statusCode) && (502 != statusCode)) {
                return;
            }
            //只有页面本身出错才换线路，脚本、图片等子资源的错误不理会
            if (!request.isForMainFrame()) {
                return;
            }

            if (TextUtils.isEmpty(url) || !url.contains("cytato.com")) {
                return;
            }
            // URLs already on an aly- host are not switched again, so a failing alternate is never
            // rewritten into aly-aly-.
            if (url.contains("aly-client") || url.contains("aly-xclient") || url.contains("aly-nclient")) {
                return;
            }
            //不理会favicon.ico的错误
            if (url.contains("favicon.ico")) {
                return;
            }

            // xclient and nclient are checked before client because both contain client. A host
            // part xclient becomes aly-xclient, while a plain client becomes aly-client through
            // replaceFirst, which changes only the first occurrence. Only the nclient branch
            // reports the change.
            if (url.contains("xclient")) {
                String newUrl = url.replace("xclient", "aly-xclient");
                view.loadUrl(newUrl);
                Logger.e("customWebView %s", "onReceivedHttpError statusCode:" + statusCode + " newUrl---> " + newUrl);
                mRetryCount++;
            } else if (url.contains("nclient")) {
                String newUrl = url.replace("nclient", "aly-nclient");
                view.loadUrl(newUrl);
                Logger.e("customWebView %s", "onReceivedHttpError statusCode:" + statusCode + " newUrl---> " + newUrl);
                ReportManager.reportInLinePageChange(url, newUrl);
                mRetryCount++;
            } else if (url.contains("client")) {
                String newUrl = url.replaceFirst("client", "aly-client");
                view.loadUrl(newUrl);
                Logger.e("customWebView %s", "onReceivedHttpError statusCode:" + statusCode + " newUrl---> " + newUrl);
                mRetryCount++;
            }

        }

        /**
         * Runs for every finished load, including alternate-host reloads. The pending flag is
         * cleared before enterRoom, so a deferred join is replayed only once.
         */
        private void dealLoadFinished(WebView view, String url) {
            Logger.d("chat:onPageFinished:" + url);
            mLoadFinished = true;
            if (mWaitforJoin) {
                mWaitforJoin = false;
                enterRoom();
            }
        }
    }

    /**
     * Passes load progress to the wrapper's view through setProgress, as long as the wrapper still
     * holds that view.
     */
    public class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            if (null != mWebView) {
                mWebView.setProgress(newProgress);
            }
            super.onProgressChanged(webView, newProgress);

        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);

        }
    }


}
