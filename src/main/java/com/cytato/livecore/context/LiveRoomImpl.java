/*
 * Implements a live room: the constructor creates the SDK context and the stream, document,
 * online-user, chat and user-state view models, and joinRoom stores the join info before
 * JoinRoomService performs the join. Messages received from the message channel are parsed for
 * their "api" field, routed to the view model that handles that api, and every message is reported
 * afterwards. A media player made through initMediaPlayer broadcasts an addStream message once
 * publishing succeeds, and the stream it announces is kept in localStreamInfo, so leaveRoom can
 * later broadcast its removal before closing the channel.
 */
package com.cytato.livecore.context;

import android.content.Context;
import android.widget.FrameLayout;

import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.liveclass.entity.StreamAdd;
import com.cytato.liveclass.entity.StreamRemove;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.livecore.listener.WCRLaunchListener;
import com.cytato.livecore.manager.MsgChannelManager;
import com.cytato.livecore.manager.ReportManager;
import com.cytato.livecore.serice.JoinRoomService;
import com.cytato.liveclass.utils.Json;
import com.cytato.livecore.viewmodels.ChatVM;
import com.cytato.livecore.viewmodels.DocListVM;
import com.cytato.livecore.viewmodels.OnlineUserVM;
import com.cytato.livecore.viewmodels.StreamVM;
import com.cytato.livecore.viewmodels.UserStateVM;
import com.cytato.livecore.wrapper.IMediaCallback;
import com.cytato.livecore.wrapper.IMediaPlayer;
import com.cytato.livecore.wrapper.MediaFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveRoomImpl implements LiveRoom, MsgChannelManager.RecvListener {

    private WCRSDKContextImpl wcrsdkContext;

    public WCRSDKContextImpl getWcrsdkContext() {
        return wcrsdkContext;
    }

    public JoinRoomService getJoinRoomService() {
        return joinRoomService;
    }

    private final JoinRoomService joinRoomService = new JoinRoomService();

    private final DocListVM docListVM;
    private final OnlineUserVM onlineUserVM;
    private final StreamVM streamVM;
    private final ChatVM chatVM;
    private final UserStateVM userStateVM;

    public LiveRoomImpl(Context androidContext) {
        this.wcrsdkContext = new WCRSDKContextImpl(androidContext);
        docListVM = new DocListVM(wcrsdkContext.getApplication());
        onlineUserVM = new OnlineUserVM(wcrsdkContext.getApplication());
        streamVM = new StreamVM(wcrsdkContext.getApplication());
        chatVM = new ChatVM(wcrsdkContext.getApplication());
        userStateVM = new UserStateVM(wcrsdkContext.getApplication());
    }

    /**
     * 加入房间
     */
    public void joinRoom(WCRClassJoinInfo joinInfo, WCRLaunchListener launchListener) {
        // The join info goes into the context and ReportManager first, since sendAddStream and
        // reporting later read it from there.
        wcrsdkContext.setJoinRoomInfo(joinInfo);
        ReportManager.setJoinInfo(joinInfo);
        joinRoomService.joinRoom(this, launchListener);
    }


    @Override
    public IMediaPlayer initMediaPlayer(FrameLayout localView, FrameLayout remoteView, final String streamService, final IMediaCallback iMediaCallback) {
        // The stream service name is upper-cased to pick the MediaType constant, so an unknown
        // name makes valueOf throw and a null name fails on toUpperCase. The wrapping callback
        // forwards every event unchanged and adds one step, announcing the local stream after a
        // successful publish.
        return MediaFactory.getInstance().createMediaPlayer(getWcrsdkContext(), MediaFactory.MediaType.valueOf(streamService.toUpperCase()), localView, remoteView, new IMediaCallback() {
            @Override
            public void onLoginChannel(String uid, int code) {
                iMediaCallback.onLoginChannel(uid, code);
            }

            @Override
            public void onPlaySucc(String url) {
                iMediaCallback.onPlaySucc(url);
            }

            @Override
            public void onPlayStop(int reason, String streamId) {
                iMediaCallback.onPlayStop(reason, streamId);
            }

            @Override
            public void onPublishSuccess(String url) {
                iMediaCallback.onPublishSuccess(url);
                sendAddStream(streamService);
            }

            @Override
            public void onPublishStop(int reason, String streamId) {
                iMediaCallback.onPublishStop(reason, streamId);
            }
        });
    }

    private StreamAdd localStreamInfo;
    private StreamAdd remoteStreamInfo;

    @Override
    public void onReceive(String msg) {
        Logger.d(msg);
        processCmdMsgs(msg);
    }

    private void processCmdMsgs(String msg) {
        JSONObject msgJson = null;
        String api = "";
        try {
            msgJson = new JSONObject(msg);
            // If parsing fails, api stays empty and msgJson stays null; the empty name matches no
            // case below, so nothing is routed but the message is still reported.
            api = msgJson.optString("api");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (api) {
            case "join":
            case "addStream":
            case "removeStream":
            case "muteVideo":
            case "muteAudio":
            case "updateStreamDeviceStatus":
            case "teacherstate":
            case "zego_publishStream":
            case "startclass":
            case "endclass":
            case "forceexit": //被老师踢出教室
                streamVM.processCmdMsgs(msgJson);
                break;
            // These apis are recognised but take no action here.
            case "changeStream": //切换主讲
                break;
            case "onlineDoc": //同步文档
                docListVM.processCmdMsgs(msgJson);
                break;
            case "onlinecount"://在线人数变化
                onlineUserVM.processCmdMsgs(msgJson);
                break;
            case "userState"://用户状态变化
                userStateVM.processCmdMsgs(msgJson);
                break;
            case "onlineTest": //测验单应答
                break;
            case "authorizeStream": //授权
                break;
            case "setScribbleColor": //涂鸦
                break;
        }
        ReportManager.reportKeyEvent("msg_recv",
                api,
                msg);
    }

    public OnlineUserVM getOnlineUserVM() {
        return onlineUserVM;
    }

    public DocListVM getDocListVM() {
        return docListVM;
    }

    public StreamVM getStreamVM() {
        return streamVM;
    }

    public ChatVM getChatVM() {
        return chatVM;
    }

    public UserStateVM getUserStateVM() {
        return userStateVM;
    }


    @Override
    public void leaveRoom() {
        // With a published stream, the channel is closed only once removeStream is answered.
        sendRemoveStreamMsg();
    }

    /**
     * Leaves the room on the channel before uninit shuts the channel down.
     */
    public void leave() {
        MsgChannelManager.getInstance().leaveRoom();
        MsgChannelManager.getInstance().uninit();
    }

    /**
     * 发送移除流消息
     */
    private void sendRemoveStreamMsg() {
        // Without a published stream there is nothing to remove, so the channel is left and closed
        // at once.
        if (localStreamInfo == null) { //无本地流
            MsgChannelManager.getInstance().leaveRoom();
            MsgChannelManager.getInstance().uninit();
            return;
        }
        StreamRemove removeCmd = new StreamRemove();
        removeCmd.setApi("removeStream");
        // Uses the same stream URL that sendAddStream announced, so peers can match the removal to
        // the earlier addStream.
        removeCmd.setStreamUrl(localStreamInfo.getStreamUrl());

        String cmdJson = Json.get().toJson(removeCmd);
        String courseId = getWcrsdkContext().getJoinRoomInfo().getClassInfo().getTeacherID();

        MsgChannelManager.getInstance().sendBroadCastMsg(cmdJson, new MsgChannelManager.SendListener() {
            @Override
            public void OnResponse(MsgResultBase result) {

                // On failure the message is logged; the channel is left and closed either way.
                if (!result.isSuccess()) {
                    Logger.e("error %s", "sendRemoveStreamMsg failed");
                }
                leave();
            }
        });
    }

    public void sendAddStream(String streamService) {
        WCRClassJoinInfo joinInfo = getWcrsdkContext().getJoinRoomInfo();
        // localStreamInfo is replaced before the broadcast and kept whether or not the server
        // accepts it, so a later leaveRoom always sends removeStream once this has run.
        localStreamInfo = new StreamAdd();

        String classId = joinInfo.getClassInfo().getClassID();
        String userId = joinInfo.getUser().getUserId();
        // For class "C1" and user "U2" the ID is "_C1_U2_1"; with the agora service it is just
        // "U2_1".
        String streamId = "_" + joinInfo.getClassInfo().getClassID() + "_" + userId + "_1";
        if ("agora".equals(streamService)){
            streamId = userId + "_1";
        }
        localStreamInfo.setApi("addStream");
        localStreamInfo.setRoomId(classId);
        localStreamInfo.setActorId(userId);
        localStreamInfo.setStreamUrl(streamId);
        localStreamInfo.setPlayMode("2");
        localStreamInfo.setActorType("student");
        localStreamInfo.setActorName(joinInfo.getUser().getUserName());
        localStreamInfo.setStreamType("3");
        localStreamInfo.setStreamService(streamService);
        localStreamInfo.setAppId("4");


        String cmdJson = Json.get().toJson(localStreamInfo);
        Logger.d(cmdJson);
        MsgChannelManager.getInstance().sendBroadCastMsg(cmdJson, new MsgChannelManager.SendListener() {
            @Override
            public void OnResponse(MsgResultBase result) {

                // The result is only logged; a failed addStream is not retried.
                Logger.d("sendAddStream--->" + result.isSuccess() + " msg:" + result.getErrorMsg());
            }
        });
    }
}
