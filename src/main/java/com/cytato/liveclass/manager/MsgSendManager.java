/*
 * Builds a join or a leave message for the current student and sends it as a directed message to
 * the teacher ID of the class through MsgChannelManager. The join message comes from
 * StreamJoin.toJsonString. The leave message is built by hand as a JSONObject from the same
 * values. Both go through sendToTeacher, which only logs a failed send and returns nothing to the
 * caller.
 */
package com.cytato.liveclass.manager;

import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.liveclass.entity.StreamJoin;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.utils.FileLoger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the class's teacher, through MsgChannelManager, that this student joined or left.
 */
public class MsgSendManager {
    private static final String TAG = "MsgSendManager";
    private static MsgSendManager mInstance;

    /**
     * Made on the first call; later calls return that same object.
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
        StreamJoin streamJoin = new StreamJoin();
        streamJoin.setApi("join");
        streamJoin.setActorId(wcrClassInfo.getUser().getUserId());
        streamJoin.setActorName(wcrClassInfo.getUser().getUserName());
        // The actor type is fixed to student, the app id is left empty and the version is 1, the
        // same values sendLeaveToTeacher puts.
        streamJoin.setActorType("student");
        streamJoin.setAppId("");
        streamJoin.setRoomId(wcrClassInfo.getClassInfo().getClassID());
        streamJoin.setVersion(1);
        sendToTeacher(streamJoin.toJsonString(), wcrClassInfo);
    }

    /**
     * 发送离开教室消息: the join message's fields under api "leave".
     */
    public void sendLeaveToTeacher(WCRClassJoinInfo wcrClassInfo) {
        // The fields mirror those set in sendJoinToTeacher, so changing one message without the
        // other makes the two differ.
        JSONObject object = new JSONObject();
        try {
            object.put("api", "leave");
            object.put("actorId", wcrClassInfo.getUser().getUserId());
            object.put("actorName", wcrClassInfo.getUser().getUserName());
            object.put("actorType", "student");
            object.put("appId", "");
            object.put("roomId", wcrClassInfo.getClassInfo().getClassID());
            object.put("version", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendToTeacher(object.toString(), wcrClassInfo);
    }

    private void sendToTeacher(String msg, WCRClassJoinInfo wcrClassInfo) {
        // Addressed to the teacher ID of the class. The listener logs a failed send with its error
        // text and does nothing on success.
        MsgChannelManager.getInstance().sendDirectionalMsg(msg, wcrClassInfo.getClassInfo().getTeacherID(), new MsgChannelManager.SendListener() {
            @Override
            public void OnResponse(MsgResultBase result) {
                if (!result.isSuccess()) {
                    FileLoger.Log(TAG, "send to teacher failed: " + result.getErrorMsg());
                }
            }
        });
    }
}
