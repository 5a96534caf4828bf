/*
 * Routes online-document commands that arrive from the network as JSON strings into an
 * OnlineDocExecutor that drives a CustomWebView. onReceiveDocCmdFromNet reads the command type,
 * drops commands aimed at another user, records the open document and current page in a shared
 * OnlineDocInfo, reports open and page events to ReportManager, and then calls the executor. init
 * must run before any command is handled, since it creates both the executor and the
 * OnlineDocInfo. After release nulls the executor, incoming commands are ignored. restoreSlidePage
 * replays the last recorded position.
 */
package com.cytato.liveclass.manager;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.OnlineDocCmdGoto;
import com.cytato.liveclass.entity.OnlineDocCmdMsg;
import com.cytato.liveclass.entity.OnlineDocCmdOpen;
import com.cytato.liveclass.entity.OnlineDocCmdTypeParser;
import com.cytato.liveclass.entity.OnlineDocInfo;
import com.cytato.liveclass.interfaces.webview.OnlineDocExecutor;
import com.cytato.liveclass.ui.activity.LiveClassActivity;
import com.cytato.liveclass.utils.Json;
import com.cytato.liveclass.utils.PreferenceUtils;
import com.cytato.liveclass.widget.CustomWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineDocManager {
    private static OnlineDocManager sInstance;
    /**
     * Shared position state: openDoc writes the id and URL, gotoDocPage writes page and step, and
     * restoreSlidePage reads all of them. It is replaced on each init and set to null by release.
     */
    private OnlineDocInfo mDocInfo;
    // 0 不是测试状态  1 测试状态
    private int mOnTesting;
    private OnlineDocExecutor mExcutor;

    /**
     * Creates the instance lazily on the first call; later calls return that same object.
     */
    public static OnlineDocManager getInstance() {
        if (sInstance == null) {
            sInstance = new OnlineDocManager();
        }
        return sInstance;
    }

    /**
     * Calling init again replaces both the executor and the document info, which drops any
     * recorded position.
     */
    public void init(CustomWebView webView) {
        mExcutor = new OnlineDocExecutor(webView);
        mDocInfo = new OnlineDocInfo();
    }

    public OnlineDocInfo getDocInfo() {
        return mDocInfo;
    }

    public OnlineDocExecutor getExcutor() {
        return mExcutor;
    }


    /**
     * Stores 0 under the "energy_pool" preference, resets the executor, then clears both
     * references so later network commands return early.
     */
    public void release() {
        PreferenceUtils.getInstance().setIntValue("energy_pool", 0);

        mExcutor.reset();
        mExcutor = null;
        mDocInfo = null;

    }

    /**
     * Dereferences both fields, so it must be called between init and release. The doc id comes
     * from the last openDoc, while page and step come from the last gotoDocPage.
     */
    public void restoreSlidePage() {
        mExcutor.gotoSlide(mDocInfo.getDocId(), mDocInfo.getPageIndex(), mDocInfo.getStepIndex());
    }

    /**
     * The user, class and institution ids are read before the type check, so class info must
     * already be loaded in LiveClassManager even for command types that are then ignored. Types
     * other than the four handled below fall through with no effect.
     */
    public void onReceiveDocCmdFromNet(String cmd, LiveClassActivity activity) {
        if (mExcutor == null) {
            return;
        }
        OnlineDocCmdTypeParser onlineDocCmdTypeParser = new OnlineDocCmdTypeParser();
        String selfUserId = LiveClassManager.getInstance().getClassInfo().getUser().getUserId();
        String classID = LiveClassManager.getInstance().getClassInfo().getClassInfo().getClassID();
        String institutionID = LiveClassManager.getInstance().getClassInfo().getClassInfo().getInstitutionID();
        onlineDocCmdTypeParser.parseType(cmd);
        if ("openDoc".equals(onlineDocCmdTypeParser.getCmd())) {
            OnlineDocCmdOpen openDocument = Json.get().toObject(cmd, OnlineDocCmdOpen.class);
            // An empty targetUser means the command is for everyone; otherwise only the matching
            // user continues.
            if (!TextUtils.isEmpty(openDocument.getCommand().getTargetUser())) {
                //需要判断是否发指令
                if (!openDocument.getCommand().getTargetUser().equals(selfUserId)) {
                    return;
                }
            }
            // For docType 4 the URL is replaced by about:blank before it is stored, reported and
            // opened.
            if (openDocument.getCommand().getDocType() == 4) {
                openDocument.getCommand().setDocUrl("about:blank");
            }
            mDocInfo.setDocId(openDocument.getCommand().getDocID());
            mDocInfo.setDocUrl(openDocument.getCommand().getDocUrl());
            ReportManager.reportOpenDocMessage(selfUserId, classID, institutionID, openDocument.getCommand().getDocID(), "3", openDocument.getCommand().getDocUrl());
            //判断是否是测试状态
            Logger.d("online doc message:openDoc" + onlineDocCmdTypeParser.getCmd());
            // Unlike gotoDocPage, this branch only turns question denial on; a value other than 1
            // leaves the activity's current setting unchanged.
            mOnTesting = openDocument.getCommand().getOnTesting();
            if (mOnTesting == 1) {
                activity.setQuestionDeny(true);
            }
            mExcutor.openDoc(mDocInfo);
        } else if ("gotoDocPage".equals(onlineDocCmdTypeParser.getCmd())) {
            OnlineDocCmdGoto gotoDocpage = Json.get().toObject(cmd, OnlineDocCmdGoto.class);
            if (!TextUtils.isEmpty(gotoDocpage.getCommand().getTargetUser())) {
                //需要判断是否发指令
                if (!gotoDocpage.getCommand().getTargetUser().equals(selfUserId)) {
                    return;
                }
            }
            //判断是否是测试状态
            mOnTesting = gotoDocpage.getCommand().getOnTesting();
            if (mOnTesting == 1) {
                activity.setQuestionDeny(true);
            } else {
                activity.setQuestionDeny(false);
            }
            String docID = gotoDocpage.getCommand().getDocID();
            int pageIndex = gotoDocpage.getCommand().getPageIndex();
            int stepIndex = gotoDocpage.getCommand().getStepIndex();
            Logger.d("online doc message:gotoDocPage" + onlineDocCmdTypeParser.getCmd());
            // Only page and step are saved here; the stored doc id stays the one from openDoc,
            // even though gotoSlide receives the command's own docID.
            mDocInfo.setPageIndex(pageIndex);
            mDocInfo.setStepIndex(stepIndex);
            ReportManager.reportGotToPageMessage(selfUserId, classID, institutionID, docID, "3", pageIndex + "", stepIndex + "");
            mExcutor.gotoSlide(docID, pageIndex, stepIndex);
        } else if ("docSendMessage".equals(onlineDocCmdTypeParser.getCmd())) {
            // This branch has no targetUser filter: the content msg is used as the method name,
            // and the body is sent to the document as a JSON string.
            OnlineDocCmdMsg docSendMessage = Json.get().toObject(cmd, OnlineDocCmdMsg.class);
            String method = docSendMessage.getCommand().getContent().getMsg();
            OnlineDocCmdMsg.Command.Content.Body body = docSendMessage.getCommand().getContent().getBody();
            //调用方法
            mExcutor.sendCmdToDoc(method, body.toJsonString());

        } else if ("syncOrderGroupList".equals(onlineDocCmdTypeParser.getCmd()))//小组排行和课堂表现
        {
            try {
                JSONObject allInfo = new JSONObject();
                // The five fields are copied into a new object. optInt yields 0 for a missing
                // praise field, and org.json's put drops a key whose value is null, so missing
                // objects or arrays are left out.
                JSONObject command = new JSONObject(cmd).optJSONObject("command");
                allInfo.put("praise", command.optInt("praise"));
                allInfo.put("group", command.optJSONObject("group"));
                allInfo.put("student", command.optJSONObject("student"));
                allInfo.put("groups", command.optJSONArray("groups"));
                allInfo.put("students", command.optJSONArray("students"));
                mExcutor.finalScoreCallback(allInfo.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the testing flag from the last openDoc or gotoDocPage command; 1 means testing and 0
     * means not testing.
     */
    public int getOnTesting() {
        return mOnTesting;
    }
}
