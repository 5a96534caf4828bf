/*
 * Turns message objects into JSON with the shared Json helper, logs the string, and hands it to
 * MsgChannelManager to broadcast or to send to one target id. sendJoinToTeacher builds a
 * StreamJoin for a student from the join info and sends it to the class's teacher id. The public
 * send methods differ only in which MsgChannelManager call receives the JSON and the caller's
 * listener.
 */
package com.cytato.livecore.manager;

import com.orhanobut.logger.Logger;
import com.cytato.livecore.entity.MsgBody;
import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.livecore.entity.StreamJoin;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.utils.Json;

public class MsgSendManager {

    private static MsgSendManager mInstance;

    /**
     * The instance is created on first call without locking, and every later call returns that
     * same object.
     */
    public static MsgSendManager getInstance() {
        if (mInstance == null) {
            mInstance = new MsgSendManager();
        }

        return mInstance;
    }

    /**
     * 发送进入教室消息
     */
    public void sendJoinToTeacher(WCRClassJoinInfo wcrClassInfo) {
        // wcrClassInfo, its user and its class info must all be non-null, or this throws
        // NullPointerException before anything is sent.
        StreamJoin streamJoin = new StreamJoin();
        streamJoin.setApi("join");
        streamJoin.setActorId(wcrClassInfo.getUser().getUserId());
        streamJoin.setActorName(wcrClassInfo.getUser().getUserName());
        streamJoin.setActorType("student");
        streamJoin.setAppId("");
        streamJoin.setRoomId(wcrClassInfo.getClassInfo().getClassID());
        streamJoin.setVersion(1);

        // The listener body is empty, so the send result is dropped and the caller gets no success
        // or failure report.
        MsgChannelManager.getInstance().sendDirectionalMsg(msgToJson(streamJoin), wcrClassInfo.getClassInfo().getTeacherID(), new MsgChannelManager.SendListener() {
            @Override
            public void OnResponse(MsgResultBase msgResultBase) {

            }
        });
    }

    /**
     * 发送广播消息
     *
     * @param msg    要填写信息
     * @param cbFunc 发送结果回调
     */
    public void sendBroadCastMsg(MsgBody msg, MsgChannelManager.SendListener cbFunc) {
        MsgChannelManager.getInstance().sendBroadCastMsg(msgToJson(msg), cbFunc);
    }

    /**
     * 发送单播消息
     *
     * @param msg        信息
     * @param targetUuid 目标用户
     * @param cbFunc     发送结果回调
     */
    public void sendDirectionalMsg(MsgBody msg, String targetUuid, MsgChannelManager.SendListener cbFunc) {
        MsgChannelManager.getInstance().sendDirectionalMsg(msgToJson(msg), targetUuid, cbFunc);
    }


    /**
     * Is generic so that StreamJoin and MsgBody go through the same path, and each JSON string is
     * logged at debug level before it is sent.
     */
    private <T> String msgToJson(T msg) {
        String jsonstr = Json.get().toJson(msg);
        Logger.d(jsonstr);
        return jsonstr;
    }
}
