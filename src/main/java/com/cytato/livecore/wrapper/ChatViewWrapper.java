/*
 * Hosts the class chat page in a WebView. init wires the page's JS listener to forward login,
 * silence, picture and notice events to the UI callback, installs the client and loads the
 * configured page. Each finished page load runs enterRoomInner, which builds config and room JSON
 * and pushes them to window.ENTRY through javascript: urls. Later calls push class-state tips and
 * messages to window.CHAT, escaping each value for a single-quoted literal. HTTP 500 or 502 errors
 * from the chat host switch the page to an alternate host, up to a retry limit.
 */
package com.cytato.livecore.wrapper;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.orhanobut.logger.Logger;
import com.cytato.livecore.context.LiveRoom;
import com.cytato.livecore.context.WCRSDKContext;
import com.cytato.liveclass.entity.ChatConfigInfo;
import com.cytato.liveclass.entity.ChatRoomInfo;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.livecore.manager.ReportManager;
import com.cytato.liveclass.utils.Json;
import com.cytato.livecore.webview.ChatPageJsListener;
import com.cytato.livecore.webview.ChatPageNotifyInterface;

public class ChatViewWrapper{

  /**
   * Counts host switches in onReceivedHttpError and is reset by loadChatPage. Once it exceeds 2,
   * further errors are ignored, so at most three switches happen.
   */
  private int mRetryCount = 0;
  private WebView webView;
  private LiveRoom liveRoom;
  private ChatPageJsListener chatPageJsListener;
  /**
   * May be set before or after init, because each forwarding method checks it for null at call
   * time.
   */
  ChatPageNotifyInterface callBackToUi;

  public void init(WebView webView, LiveRoom room) {
    this.webView = webView;
    this.liveRoom = room;
    chatPageJsListener = new ChatPageJsListener(webView);
    chatPageJsListener.setCallBack(new ChatPageNotifyInterface() {
      @Override
      public void loginStateChanged(int event) {
        if (callBackToUi != null) {
          callBackToUi.loginStateChanged(event);
        }
      }

      @Override
      public void unspeakState(boolean isRoomSilent) {
        if (callBackToUi != null) {
          callBackToUi.unspeakState(isRoomSilent);
        }
      }

      @Override
      public void onClickPicture(String url) {
        // Empty or null picture urls are dropped.
        if (!TextUtils.isEmpty(url) && callBackToUi != null) {
          callBackToUi.onClickPicture(url);
        }
      }

      @Override
      public void noticeNotify(String noticeMsg) {
        if (callBackToUi != null) {
          callBackToUi.noticeNotify(noticeMsg);
        }
      }
    });
    // The client is installed before the page loads, so onPageFinished runs enterRoomInner for
    // this load.
    webView.setWebViewClient(new CustomWebViewClient());
    loadChatPage();
  }

  public void setWebViewCallBackToActivity(ChatPageNotifyInterface callBack) {
    this.callBackToUi = callBack;
  }

  private void loadChatPage() {
    String pageUrl = liveRoom.getWcrsdkContext().getRoomLevelConfigInfo().getData().getImPageUrl();
    webView.loadUrl(pageUrl);
    mRetryCount = 0;
  }

  /**
   * Builds the user and room descriptions from the SDK context, then sends the config to the page
   * before the room.
   */
  private void enterRoomInner() {
    WCRSDKContext wcrsdkContext = liveRoom.getWcrsdkContext();
    String chatAddress = wcrsdkContext.getChatConfig().getData();
    ChatConfigInfo chatConfigInfo = new ChatConfigInfo();
    chatConfigInfo.setAddress(chatAddress);
    chatConfigInfo.setChanneltype(2);
    chatConfigInfo.setLogmode(0);
    chatConfigInfo.setLanguage(0);
    ChatConfigInfo.UserInfo user = new ChatConfigInfo.UserInfo();
    WCRClassJoinInfo.User userInfo = wcrsdkContext.getJoinRoomInfo().getUser();
    user.setUserid(userInfo.getUserId());
    user.setUsername(userInfo.getUserName());
    user.setRole(userInfo.getUserRole());
    user.setAvatar(userInfo.getAvatar());
    user.setCode(userInfo.getUserCode());
    ChatRoomInfo room = new ChatRoomInfo();
    WCRClassJoinInfo.ClassInfo classInfo = wcrsdkContext.getJoinRoomInfo().getClassInfo();
    room.setRoomid(classInfo.getClassID());
    room.setClassmode(classInfo.getClasstype());
    // Playmode is 2 for a finished class and 1 otherwise.
    if (classInfo.getClassState() == ClassStatus.CLASS_OVER) {
      room.setPlaymode(2);
    } else {
      room.setPlaymode(1);
    }

    String userToken = userInfo.getUserToken();
    // For classes flagged 1, the institution id is 0 and a non-empty token gets the Bearer prefix,
    // so abc becomes Bearer abc; a null or empty token becomes "". Otherwise the institution ID
    // must parse as an int, or NumberFormatException is thrown.
    if(1 == wcrsdkContext.getJoinRoomInfo().getClassInfo().getIsZhiboyun()){
      //直播云
      room.setInstitutionid(0);
      if(!TextUtils.isEmpty(userToken)){
        userToken = "Bearer " + userToken;
      }else{
        userToken = "";
      }
    }else {
      room.setInstitutionid(Integer.parseInt(classInfo.getInstitutionID()));
    }
    user.setToken(userToken);
    chatConfigInfo.setUser(user);
    setChatConfigToJS(Json.get().toJson(chatConfigInfo));
    enterRoomToJS(Json.get().toJson(room));
  }

  // Escapes a value for use inside a single-quoted JavaScript string literal.
  private static String escapeJs(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are escaped first so the ones added for quotes are not doubled again; O'Neil
    // becomes O\'Neil.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  private void enterRoomToJS(String json) {
    String formatStr = String.format("javascript:if (window.ENTRY){ window.ENTRY.enterRoom('%s');}",
        escapeJs(json));
    Logger.d("chat:enter room:" + formatStr);
    webView.loadUrl(formatStr);
  }

  private void setChatConfigToJS(String json) {
    String formatStr = String.format(
        "javascript:if (window.ENTRY){ window.ENTRY.setConfigInfo('%s');}",
        escapeJs(json.replace("\n", "")));
    Logger.d("chat:set config:" + formatStr);
    webView.loadUrl(formatStr);
  }

  public void classStateChangedTip(String type, String operator) {
    // A null argument escapes to null and is formatted as the text null.
    String formatStr = String.format(
        "javascript:if (window.CHAT){ window.CHAT.displayClassOperateFromClient('%s','%s');}",
        escapeJs(type), escapeJs(operator));
    Logger.d("chat:class state to js:" + formatStr);
    webView.loadUrl(formatStr);
  }

  public void sendChatMsg(String msgJson) {
    sendChatMsgInner(msgJson);
  }

  private void sendChatMsgInner(String msg) {
    String formatStr = String
        .format("javascript:if (window.CHAT){ window.CHAT.sendChatMsg('%s');}",
            escapeJs(msg));
    Logger.d("chat:send chat msg:" + msg);
    webView.loadUrl(formatStr);
  }

  public class CustomWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Every navigation stays inside this WebView.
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

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(
        WebView view, WebResourceRequest request, WebResourceResponse response) {
      super.onReceivedHttpError(view, request, response);
      // Stops once three host switches have happened since loadChatPage.
      if (mRetryCount > 2) {
        return;
      }
      int statusCode = response.getStatusCode();
      String orignalUrl = request.getUrl().toString();
      Logger.e("customWebView %s",
          "onReceivedHttpError statusCode:" + statusCode + " orignalUrl---> " + orignalUrl);

      // Only 500 and 502 from the chat host are handled. Urls already on an aly- host are skipped,
      // so a switched url is not rewritten again.
      if ((500 == statusCode || 502 == statusCode)
          && !TextUtils.isEmpty(orignalUrl)
          && orignalUrl.contains("lessonhub.example")
          && !orignalUrl.contains("aly-client")
          && !orignalUrl.contains("aly-xclient")
          && !orignalUrl.contains("aly-nclient")) {
        if (orignalUrl.contains("favicon.ico")) {
          Logger.e("customWebView %s", "favicon.ico");
          return;
        }
        // xclient and nclient are tested before client because both contain it. replace rewrites
        // every occurrence, turning xclient into aly-xclient.
        if (orignalUrl.contains("xclient")) {
          String xaliyunUrl = orignalUrl.replace("xclient", "aly-xclient");
          view.loadUrl(xaliyunUrl);
          Logger.e("customWebView %s", "onReceivedHttpError statusCode:" + statusCode + " newUrl---> " + xaliyunUrl);
          mRetryCount++;

          // This branch resends config and room at once, besides the resend on the next
          // onPageFinished.
          enterRoomInner();
        } else if (orignalUrl.contains("nclient")) {
          String aliyunUrl = orignalUrl.replace("nclient", "aly-nclient");
          view.loadUrl(aliyunUrl);
          Logger.e("customWebView %s",
              "onReceivedHttpError statusCode:" + statusCode + " newUrl---> " + aliyunUrl);

          // Only the nclient branch reports the page switch.
          ReportManager.reportInLinePageChange(orignalUrl, aliyunUrl);
          mRetryCount++;
        } else if (orignalUrl.contains("client")) {
          String aliyunUrl = orignalUrl.replace("client", "aly-client");
          view.loadUrl(aliyunUrl);
          Logger.e("customWebView %s", "onReceivedHttpError statusCode:" + statusCode + " newUrl---> " + aliyunUrl);
          mRetryCount++;

        }
      }
    }

    private void dealLoadFinished(WebView view, String url) {
      Logger.d("chat:onPageFinished:" + url);
      // Each finished load, including reloads after a host switch, enters the room again.
      enterRoomInner();
    }
  }

}
