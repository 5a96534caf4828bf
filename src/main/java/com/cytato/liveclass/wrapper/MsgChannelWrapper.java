/*
 * Joins the class message channel in two stages. enterRoom checks that the institution and class
 * IDs are present, then requestChannelAddress fetches the channel server address over an HTTP GET.
 * On success, joinMsgRoomInner initializes MsgChannelManager with that address and msgJoinRoom
 * joins the room. The result reaches the caller through joinResultListener. A failed network
 * request is retried up to three times, each retry posted on attachView 1000 ms later. isInit
 * gates the sequence: a second enterRoom is ignored until leaveRoom, and each response callback
 * returns early once leaveRoom has cleared it.
 */
package com.cytato.liveclass.wrapper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cytato.liveclass.R;
import com.cytato.liveclass.entity.ChatConfig;
import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.CloudConfigManager;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.MsgChannelManager;
import com.cytato.liveclass.manager.MsgSendManager;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.manager.RequestManager;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.ToastUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MsgChannelWrapper {
    private static final String TAG = "MsgChannelWrapper";
    Context mContext;
    View attachView;
    private WCRClassJoinInfo joinRoomInfo;
    /**
     * Cleared by leaveRoom, so every asynchronous path null-checks it before reporting.
     */
    joinResultListener joinResultCallback;
    /**
     * Set before the parameter checks, so even an entry that fails validation leaves it true;
     * leaveRoom has to run before enterRoom will act again.
     */
    boolean isInit;
    String channelServerUrl;
    /**
     * Retries still allowed for this entry. Starting at 3, one entry can issue at most four
     * address requests: the first one plus three retries.
     */
    int tryGetAddressMaxCount = 3; //重连次数

    //调用时机：每次进入课堂前
    public void enterRoom(Context context, WCRClassJoinInfo joinInfo, View attachView, joinResultListener resultListener) {
        // A repeated call returns without invoking resultListener, so the caller gets no result
        // for it.
        if (isInit) {
            return;
        }
        mContext = context;
        joinRoomInfo = joinInfo;
        this.attachView = attachView;
        joinResultCallback = resultListener;
        isInit = true;
        // Each entry gets its own retries.
        tryGetAddressMaxCount = 3;

        //0.查看参数
        if (TextUtils.isEmpty(joinRoomInfo.getClassInfo().getInstitutionID())
                || TextUtils.isEmpty(joinRoomInfo.getClassInfo().getClassID())) {
            // Invoked synchronously, before any request, so resultListener must be non-null here.
            joinResultCallback.OnResult(false);
            if (TextUtils.isEmpty(joinRoomInfo.getClassInfo().getInstitutionID())) {
                Log.e(TAG, "enterRoom: InstitutionID is empty");
            } else {
                Log.e(TAG, "enterRoom: ClassID is empty");
            }
            return;
        }

        //1.请求地址
        requestChannelAddress();
    }

    //调用时机:每次退出课堂
    public void leaveRoom() {
        if (!isInit) {
            return;
        }
        // Sent first because it needs joinRoomInfo, which the next lines null out.
        MsgSendManager.getInstance().sendLeaveToTeacher(joinRoomInfo);
        //在释放request之前清理
        mContext = null;
        joinRoomInfo = null;
        attachView = null;
        joinResultCallback = null;
        //释放request
        RequestManager.cancelPendingRequests(this);
        //释放msg
        MsgChannelManager im = MsgChannelManager.getInstance();
        // The room is left before MsgChannelManager is uninitialized, reversing the init-then-join
        // order in joinMsgRoomInner.
        im.leaveRoom();
        im.uninit();

        // Cleared last, so any response arriving afterwards sees false and is dropped.
        isInit = false;
    }

    private void requestChannelAddress() {
        // Guards the delayed retry runnable, which does not check isInit and may run after
        // leaveRoom has cleared joinRoomInfo.
        if (joinRoomInfo == null) {
            FileLoger.Log(TAG, "requestChannelAddress joinRoomInfo is null");
            return;
        }
        //0.准备参数
        String url = CloudConfigManager.getInstance().getChannelAddres();
        Map<String, String> params = new HashMap<>();

        params.put("i", joinRoomInfo.getClassInfo().getInstitutionID());
        params.put("t", "2");
        // The query sends getRealClassID, while validation and the join reports use getClassID.
        params.put("l", joinRoomInfo.getClassInfo().getRealClassID());
        params.put("sign", "0");

        // Passing this as the tag ties the request to this wrapper so that leaveRoom can cancel
        // it.
        RequestManager.executeRequest(Request.Method.GET, url, ChatConfig.class, params
                , new Response.Listener<ChatConfig>() {
                    @Override
                    public void onResponse(ChatConfig chatConfig) {
                        if (!isInit) return;
                        // Only status 1 counts as success; any other status fails the join
                        // immediately, with no retry, and reports the server message.
                        if (chatConfig.getStatus() == 1) {
                            //1.成功
                            channelServerUrl = chatConfig.getData();
                            //for report
                            ReportManager.reportJoinRoomRet(joinRoomInfo.getUser().getUserId(),
                                    joinRoomInfo.getClassInfo().getClassID(), joinRoomInfo.getClassInfo().getInstitutionID()
                                    , 0, "");
                            // Also stored in LiveClassManager, so other code can read the same
                            // address.
                            LiveClassManager.getInstance().setServerAddress(channelServerUrl);
                            FileLoger.Log("channel", "server url is:" + channelServerUrl);
                            joinMsgRoomInner();
                            return;
                        }
                        //2.返回错误
                        FileLoger.Log("channel", "get server url failed：server ret error：" + chatConfig.getMessage());
                        ToastUtils.show(mContext, "获取服务器地址失败：" + chatConfig.getMessage());
                        if (joinResultCallback != null) joinResultCallback.OnResult(false);
                        //for report
                        ReportManager.reportError("common", "6", String.format(Locale.ENGLISH, "status-%d", chatConfig.getStatus()), "", "");
                        ReportManager.reportJoinRoomRet(joinRoomInfo.getUser().getUserId(),
                                joinRoomInfo.getClassInfo().getClassID(), joinRoomInfo.getClassInfo().getInstitutionID()
                                , 1001, "get chat address failed,api error");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!isInit) return;
                        //3.网络请求失败
                        if (tryGetAddressMaxCount > 0) {
                            // The retry is posted on attachView, so that view must still be
                            // non-null when a network error arrives.
                            attachView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //from 1000ms later try to get address again
                                    requestChannelAddress();
                                    //for report
                                    ReportManager.reportTipInfo("3", "retry");
                                }
                            }, 1000);
                            // Decremented when the retry is scheduled, not when it runs.
                            tryGetAddressMaxCount--;
                        } else {
                            ToastUtils.show(mContext, R.string.get_chat_error);
                            if (joinResultCallback != null) joinResultCallback.OnResult(false);
                            //for report
                            ReportManager.reportJoinRoomRet(joinRoomInfo.getUser().getUserId(),
                                    joinRoomInfo.getClassInfo().getClassID(), joinRoomInfo.getClassInfo().getInstitutionID()
                                    , 1001, "get chat address failed,net error");
                            ReportManager.reportError("common", "6", "onErrorResponse", "", "");
                        }
                    }
                }
                , this);
    }

    private void joinMsgRoomInner() {
        // A status-1 response whose data is empty ends up here as a failed join.
        if (TextUtils.isEmpty(channelServerUrl)) {
            ToastUtils.show(mContext, "服务器地址为空，信道进入教室失败！");
            if (joinResultCallback != null) joinResultCallback.OnResult(false);
            return;
        }

        //1.init
        MsgChannelManager.getInstance().init(channelServerUrl);
        //2.join room
        msgJoinRoom();
    }

    private void msgJoinRoom() {
        MsgChannelManager.getInstance().joinRoom(joinRoomInfo, new MsgChannelManager.JoinListener() {
            @Override
            public void OnResponse(MsgResultBase result) {
                if (!isInit) return;
                if (result.isSuccess()) {
                    // The teacher is told of the join before the caller hears success.
                    MsgSendManager.getInstance().sendJoinToTeacher(joinRoomInfo);
                    if (joinResultCallback != null) joinResultCallback.OnResult(true);
                    FileLoger.Log("MsgChannelManager", "msg join channel success");
                } else {
                    if (joinResultCallback != null) joinResultCallback.OnResult(false);
                    FileLoger.Log("MsgChannelManager", "msg join channel failed:" + result.getErrorMsg());
                }
            }
        });
    }

    /**
     * Called with true only after the channel join succeeds; every failure path passes false.
     */
    public interface joinResultListener {
        void OnResult(boolean isSuccess);
    }
}
