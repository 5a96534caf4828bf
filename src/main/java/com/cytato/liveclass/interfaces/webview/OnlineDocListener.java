/*
 * JavaScript bridge for the online document page. It lets the page register callback names on
 * OnlineDocManager's shared executor, relay messages to the teacher through MsgChannelManager, run
 * speech evaluation, and read user and doc IDs. sendMessage first handles score reports locally as
 * a broadcast. It then adds a "from" field and wraps the data in an onlineDoc package sent
 * directionally to the teacher. Work that touches the WebView is moved onto the activity's UI
 * thread, because bridge methods run on a background thread.
 */
package com.cytato.liveclass.interfaces.webview;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.liveclass.entity.OnlineDocInfo;
import com.cytato.liveclass.entity.ReportScoreBody;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.MsgChannelManager;
import com.cytato.liveclass.manager.OnlineDocManager;
import com.cytato.liveclass.ui.activity.BaseActivity;
import com.cytato.liveclass.utils.Json;
import com.cytato.liveclass.utils.Speech;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineDocListener extends JsBaseListener {
    private Speech mSpeech;
    private BaseActivity mActivity;

    public OnlineDocListener(Context context, WebView webView, BaseActivity activity) {
        super(context, webView);
        mSpeech = Speech.getInstance(activity);
        mActivity = activity;
    }

    @JavascriptInterface
    public void setMsgCallback(String name) {
        // The name is later used by sendMsgToLocalDoc to call back into the page.
        OnlineDocManager.getInstance().getExcutor().setOnlineDocCallback(name);
    }


    @JavascriptInterface
    public void sendMessage(String msg, String data) {
        // Sending requires a current doc with a non-empty id and non-empty msg and data.
        OnlineDocInfo docInfo = OnlineDocManager.getInstance().getDocInfo();
        if (docInfo == null || docInfo.getDocId().isEmpty()) {
            Logger.e("LCSDKLOG", "send onlinedoc message failed, doc info is empty");
            return;
        }

        if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(data)) {
            Logger.e("LCSDKLOG", "send onlinedoc message failed, para is empty");
            return;
        }

        // Local processing sees the data before the "from" field is added.
        processDocMessage(msg, data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            // If data is not a JSON object, the exception is caught and the original text is sent
            // without "from".
            jsonObject.put("from",LiveClassManager.getInstance().getClassInfo().getUser().getUserId());
            data = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: docID "d", msg "m" and body {"a":1,"from":"7"} give {"cmd":
        // "docSendMessage","docID": "d","content":{"msg":"m", "body":{"a":1,"from":"7"}}}. That is
        // then wrapped with "api":"onlineDoc" and "version":"1.0".
        String content = String.format("{\"cmd\": \"docSendMessage\",\"docID\": \"%s\",\"content\":{\"msg\":\"%s\", \"body\":%s}}", docInfo.getDocId(), msg, data);
        String msgPackage = String.format("{\"api\":\"onlineDoc\", \"command\": %s, \"version\": \"1.0\"}", content);
        WCRClassJoinInfo classJoinInfo = LiveClassManager.getInstance().getClassInfo();
        // Sent only to the class's teacher ID; a failed send is only logged.
        MsgChannelManager.getInstance().sendDirectionalMsg(msgPackage, classJoinInfo.getClassInfo().getTeacherID(), new MsgChannelManager.SendListener() {
            @Override
            public void OnResponse(MsgResultBase result) {
                if (!result.isSuccess())
                    Logger.e("send onlinedoc message failed, channel reason");
            }
        });
    }

    @JavascriptInterface
    public void startSpeechEvaluation(final String lang, final String callbackMethodName) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSpeech.startEvaluating(lang, webView, callbackMethodName);
            }
        });
    }

    @JavascriptInterface
    public void getFinalScore(final String callbackMethodName) {
        // Registers the callback; the executor re-sends any stored score two seconds later.
        OnlineDocManager.getInstance().getExcutor().setFinalScoreCallback(callbackMethodName);
    }

    @JavascriptInterface
    public void stopSpeechEvaluation() {
        mSpeech.stopEvaluating();
    }

    @JavascriptInterface
    public void duringSpeechEvaluation(String name, String data) {

    }

    @Override
    @JavascriptInterface
    public void onError(String name, String data) {
        Logger.e("JavascriptInterface onError %s  %s", name, data);
        if ("BUFFERING_LOAD_ERROR".equals(name)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }
    }

    @JavascriptInterface
    public String getUser() {
        WCRClassJoinInfo classJoinInfo = LiveClassManager.getInstance().getClassInfo();
        if (classJoinInfo == null) {
            Logger.e("LCSDKLOG", "getUser: getClassInfo is empty");
            return "";
        }
        WCRClassJoinInfo.User user = classJoinInfo.getUser();
        WCRClassJoinInfo.ClassInfo classInfo = classJoinInfo.getClassInfo();
        if (user == null || classInfo == null) {
            Logger.e("LCSDKLOG", "getUser: user is empty");
            return "";
        }
        return String.format("{\"isTeacher\":%s,\"userId\":\"%s\",\"classId\":\"%s\"}",
                "teacher".equals(user.getUserRole()) ? "true" : "false", user.getUserId(), classInfo.getClassID());
    }

    @JavascriptInterface
    public String getDocId() {
        OnlineDocInfo docInfo = OnlineDocManager.getInstance().getDocInfo();
        if (docInfo == null) {
            Logger.e("LCSDKLOG", "getDocId: onlinedoc is empty");
            return "";
        }
        return docInfo.getDocId();
    }

    private void processDocMessage(String msg, String data) {
        OnlineDocInfo docInfo = OnlineDocManager.getInstance().getDocInfo();
        if (docInfo == null || docInfo.getDocId().isEmpty()) {
            Logger.e("LCSDKLOG", "send onlinedoc message failed, doc info is empty");
            return;
        }
        if ("report.test.score".equals(msg)) {
            dealScoreResultMsg(data);
        }
    }

    /**
     * Animation values 1 to 4 map to question, read, timeout and wrong. Any other value broadcasts
     * with no type extra, and the score is always included.
     */
    private void dealScoreResultMsg(String data){
        ReportScoreBody body = Json.get().toObject(data,ReportScoreBody.class);
        Intent intent = new Intent("com.cytato.liveclass.score_evaluation_receiver");
        if(body.getAnimation() == 1){
            intent.putExtra("evaluationtype_extra","question");
        }else if(body.getAnimation() == 2){
            intent.putExtra("evaluationtype_extra","read");
        }else if(body.getAnimation() == 3){
            intent.putExtra("evaluationtype_extra","timeout");
        }else if(body.getAnimation() == 4){
            intent.putExtra("evaluationtype_extra","wrong");
        }
        intent.putExtra("evaluationscore_extra",body.getScore());
        context.sendBroadcast(intent);
    }
}
