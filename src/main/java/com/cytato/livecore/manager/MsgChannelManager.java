/*
 * Manages one Socket.IO connection to a classroom message server. It connects, authenticates,
 * joins a room, sends stream messages that the server acknowledges, and passes incoming events to
 * listeners registered under a channel key. Every socket callback is posted to a Handler on the
 * main looper as a Message whose what is a MsgTypeEnum ordinal, so flags, caches and listener
 * lists change on that thread. Calls must follow the order init, then joinRoom (which drives
 * connect → authenticate → join_room), then sends; uninit tears the socket and listeners down.
 * After a reconnect, the join ack fetches messages the server cached and resends outgoing messages
 * still waiting for their ack, while received messages are de-duplicated by uuid.
 */
package com.cytato.livecore.manager;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.MsgAckJoinRoom;
import com.cytato.livecore.entity.MsgCacheData;
import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.utils.Json;
import com.cytato.liveclass.utils.TimeUtils;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgChannelManager {
    /**
     * Created on the first getInstance call; every later caller shares this one instance and all
     * its state.
     */
    private static MsgChannelManager mInstance;
    private final String TAG = "MsgChannelManager";
    /**
     * Thread that called init; clearCache throws unless it runs on this thread, so joinRoom must
     * be called from the same thread as init.
     */
    private Thread mCurrentThread;
    private Socket mSocket;
    /**
     * Becomes true after the first accepted join_room ack and stays true across reconnects. It
     * separates a first join (callback, history) from a rejoin (cache fetch, resend). Cleared by a
     * successful leave ack, enterInit and resetParas.
     */
    private boolean mIsJoined;

    /**
     * Hears the outcome of the first join only: success from dealJoinRoomAck, or failure from
     * exhausted connect attempts, exhausted retries or failed authentication.
     */
    private JoinListener mJoinCallBack;

    private MsgChannelStatus mState;
    /**
     * Outgoing messages waiting for a server ack, in send order. Entries leave only from the head
     * in dealStreamAck, and sendCacheMsg resends the whole list after a rejoin.
     */
    private List<MsgCacheData> mSendMsgCacheDatas = new ArrayList<>();
    /**
     * 180000 ms: how long a disconnect from inside the room may last before the long-disconnect
     * notice fires.
     */
    private static final long DISCONNECT_MAX_TIME = 3 * 60 * 1000;
    /**
     * 180000 ms window: a remembered received uuid is evicted once its unixtime differs from a
     * newly arriving message's time by more than this.
     */
    private static final long mCacheTime = 3 * 60 * 1000;
    private Map<String, Long> mRecvMsgCacheDatas = new HashMap<>();//缓存 currentuuid --->recvtime

    private List<String> mRecvNotifyMsgCache = new ArrayList<>();//即时处理返回的消息缓存
    private WCRClassJoinInfo mJoininfo;

    /**
     * Keeps the exact listener objects bound to the socket so offListenKeyMsg can remove the same
     * instances.
     */
    private Map<MsgTypeEnum, EmitterListener> mRecvListener = new HashMap<>();

    /**
     * Internal notifications all go to the key Stream; each list keeps registration order and may
     * hold the same listener more than once.
     */
    private Map<String, List<RecvListener>> mRecvListenerMap = new HashMap<>();//消息通道 ---> 监听列表

    /**
     * Counter incremented before each outgoing message is built, so the first message gets 1; it
     * appears both inside the uuid and in the payload's index field.
     */
    private int mIndex;
    private String mUrl;
    /**
     * Connection attempts left before the first join is reported as failed; onConnectError and
     * tryReconnect both spend it, and only resetParas sets it back to 5.
     */
    private int mConnectCount = 5;

    /**
     * True between the socket's connect event and its disconnect or connect error. It keeps a
     * repeated connect event from authenticating twice, and it gates the history, cache and resend
     * requests.
     */
    private boolean mIsConnect;
    private boolean mIsCaching;//当前是否正在获取缓存
    private String mCurrentUUID;//最后一次收到缓存的uuid

    private boolean isInit;//init 结束

    /**
     * True from an accepted join ack until the next disconnect. New outgoing messages are emitted
     * at once only in this state; otherwise they wait in the send queue.
     */
    private boolean mIsInroom;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static MsgChannelManager getInstance() {
        if (mInstance == null) {
            mInstance = new MsgChannelManager();
        }
        return mInstance;
    }


    /**
     * Receives JSON text for the key it was registered under; every notifyRecvListener call comes
     * from code running on the main-looper handler.
     */
    public interface RecvListener {
        void onReceive(String data);
    }

    public interface JoinListener {
        void OnResponse(MsgResultBase result);
    }
    public interface LongDisconnectListener {
        void onLongDisconnect(String data);
    }

    /**
     * Called once the server acks the specific message this listener was sent with; the result it
     * receives always has success set to true.
     */
    public interface SendListener {
        void OnResponse(MsgResultBase result);
    }

    /**
     * Of these values, this class assigns only NONE, READY and ERROR, in init and uninit.
     */
    public enum MsgChannelStatus {
        NONE,//未开始
        READY, //准备完毕
        ERROR, //错误
        CONNECTING,//连接前
        RECONNECTING,//重连前
        CONNECTED,//已连接
        DISCONNECTED,//断开前
        AUTHENTICATING,//认证前
        AUTHENTICATED,//认证通过
        AUTHENTICATE_FAIL,//认证未通过
        JOINING,//加入房间前
        JOINED,//加入房间了
        LEAVEED,//离开房间了
        GETING_HISTORY,//正在获取历史消息
        GETED_HISTORY,//已获取历史消息
    }


    /**
     * Each ordinal is used as a Handler Message.what and turned back into the enum with
     * values()[what]. call_in_main and long_disconnect are internal codes posted by this class
     * rather than socket events.
     */
    public static enum MsgTypeEnum {
        connect,
        disconnect,
        connect_error,
        authenticate,
        authenticate_fail,
        join_room,
        leave_room,
        offline,
        stream,
        force_exit,
        pong,
        error,
        call_in_main,
        long_disconnect,
        online_counts
    }

    /**
     * Bridges one socket event to the main looper. It runs on the socket's callback thread and
     * only posts a message, leaving every state change to the handler.
     */
    private class EmitterListener implements Emitter.Listener {
        private MsgTypeEnum mType;

        public EmitterListener(MsgTypeEnum type) {
            mType = type;
        }

        @Override
        public void call(Object... args) {
            // JSONObject payloads become strings so they reach dealMainLoopOnMsg. Any other first
            // argument, such as a Long for pong, keeps its type and goes to dealMainLoogMsg. An
            // event with no arguments is still delivered, as an empty string.
            if (args.length > 0) {
                // pong arrives repeatedly, so its raw data is left out of the log.
                if (!"pong".equals(mType.toString())){
                    Logger.d("SOCKET IO ORIGINAL DATA ===>> %s", mType + "|" + args[0]);
                }
                if (args[0] instanceof JSONObject) {

                    JSONObject data = (JSONObject) args[0];
                    sendToMainLoop(mType, data.toString());
                } else {
                    sendToMainLoop(mType, args[0]);

                }
            } else {
                sendToMainLoop(mType, "");
                Logger.e("SOCKET IO ORIGINAL DATA NUll ===>> %s", mType);
            }

        }
    }

    /**
     * Second and later calls return true without rebuilding anything, even when the first attempt
     * failed and left the state ERROR.
     */
    public boolean init(String url) {
        if (isInit) {
            return true;
        }
        mState = MsgChannelStatus.NONE;
        // Adds one path segment named control to the given URL before the socket is built from it.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendPath("control");
        mUrl = builder.build().toString();
        // Recorded so clearCache can check that joinRoom runs on this same thread.
        mCurrentThread = Thread.currentThread();
        initMainHandler();
        // isInit is set even when socket creation failed; in that case joinRoom finds mSocket null
        // and reports failure to its listener.
        boolean ret = onListenKeyMsg();
        if (ret) {
            mState = MsgChannelStatus.READY;
        } else {
            mState = MsgChannelStatus.ERROR;
        }
        isInit = true;
        return ret;
    }

    public void uninit() {
        if (!isInit) {
            return;
        }
        // Disconnects first, then unbinds the listeners; offListenKeyMsg also sets the socket to
        // null.
        if (mSocket != null) {
            mSocket.disconnect();
            offListenKeyMsg();
        }
        // resetParas also drops every registered RecvListener, so callers must register again
        // after a new init.
        resetParas();

        mState = MsgChannelStatus.NONE;
        mCurrentThread = null;
        // Cancels a pending long-disconnect notice before the handler is dropped. With the handler
        // null, sendToMainLoop and callInMainLoop discard any later socket callbacks.
        mMainHandler.removeMessages(MsgTypeEnum.long_disconnect.ordinal());
        mMainHandler = null;
        isInit = false;
    }

    /**
     * Every failure is reported both through listen and through a false return. On success the
     * answer comes later through listen, after connect, authenticate and the join_room ack.
     */
    public boolean joinRoom(WCRClassJoinInfo info, JoinListener listen) {
        if (!isInit) {
            MsgResultBase resultBase = new MsgResultBase();
            resultBase.setSuccess(false);
            resultBase.setErrorMsg("socket is not init or init failed");
            listen.OnResponse(resultBase);
            return false;
        }

        // Blocks a second join only while the session is in a room; a session that joined but is
        // currently disconnected passes this check.
        if (mIsInroom) {
            MsgResultBase resultBase = new MsgResultBase();
            resultBase.setSuccess(false);
            resultBase.setErrorMsg("you have already joined the room");
            listen.OnResponse(resultBase);
            return false;
        }

        mJoininfo = info;
        mJoinCallBack = listen;
        // Resets the join flags and empties the send, de-duplication and pending-notification
        // caches, so messages queued before this call are dropped; must run on the init thread.
        enterInit();

        Logger.d("join room begin");
        if (mSocket != null) {
            // Reports this as a first join attempt with kind 1; onConnect reports kind 2 when
            // reconnecting after a join.
            ReportManager.reportChannelJoinRoom(mJoininfo,1);

            mSocket.connect();
            return true;
        } else {
            MsgResultBase resultBase = new MsgResultBase();
            resultBase.setSuccess(false);
            resultBase.setErrorMsg("socket is not init or init failed");
            listen.OnResponse(resultBase);
            return false;
        }

    }

    /**
     * Only a joined session sends leave_room. The ack is handled on the main looper only when it
     * is a JSON object, and a code other than 0 leaves mIsJoined unchanged.
     */
    public void leaveRoom() {
        if (!isInit) {
            return;
        }
        Logger.d("leaveRoom");
        if (!mIsJoined) {
            return;
        }

        JSONObject leaveData = new JSONObject();

        mSocket.emit("leave_room", leaveData, new Ack() {
            @Override
            public void call(Object... args) {
                if (args.length > 0 && args[0] instanceof JSONObject) {
                    JSONObject data = (JSONObject) args[0];
                    callInMainLoop(new Runnable() {
                        @Override
                        public void run() {
                            dealLeaveRoomAck(data.toString());
                        }
                    });

                }

            }
        });
    }


    private void enterInit() {
        mIsJoined = false;
        mIsInroom= false;
        mIsConnect = false;
        clearCache();
    }

    private void clearCache() {
        if (Thread.currentThread().getId() != mCurrentThread.getId()) {
            throw new IllegalStateException("call sendStreamMsg must be in init thread!");
        }
        mSendMsgCacheDatas.clear();
        mRecvMsgCacheDatas.clear();
        mRecvNotifyMsgCache.clear();
    }

    /**
     * Emits one queued message. When the server acks it, dealStreamAck runs on the main looper,
     * and the entry stays in mSendMsgCacheDatas until then. Used for both fresh sends and resends.
     */
    public void sendStreamMsg(MsgCacheData data) {
        if (!isInit) {
            return;
        }
        Logger.d("stream send " + data.getData().toString());
        mSocket.emit("stream", data.getData(), new Ack() {
            @Override
            public void call(Object... args) {
                callInMainLoop(new Runnable() {
                    @Override
                    public void run() {
                        dealStreamAck(data.getId());
                    }
                });
            }
        });
    }

    /**
     * Runs the given code on the main looper as a call_in_main message; does nothing once uninit
     * has dropped the handler.
     */
    private void callInMainLoop(Runnable run) {
        if (mMainHandler == null) {
            return;
        }
        Message msg = mMainHandler.obtainMessage(MsgTypeEnum.call_in_main.ordinal(), run);
        mMainHandler.sendMessage(msg);
    }

    /**
     * @param mtypeStr "class"  "stream"
     */
    public void sendStreamMsg(String mtypeStr, String targetId, String message, String save, SendListener listener) {
        if (!isInit) {
            return;
        }
        try {

            // Needs a prior joinRoom, because the uuid uses mJoininfo's user. Example: user u1
            // with role 2 at time T sends a first message with uuid u1_2_1_T and index 1, because
            // generateUuid increments mIndex before index is read.
            JSONObject msgData = new JSONObject();
            String uuid = generateUuid(mJoininfo.getUser().getUserId());
            msgData.put("uuid", uuid);
            msgData.put("index", mIndex);
            msgData.put("mtype", mtypeStr);
            msgData.put("targetid", targetId);
            msgData.put("message", message);
            msgData.put("save", save);
            msgData.put("trace_id", TimeUtils.getRandomNumber());

            final MsgCacheData data = new MsgCacheData();
            data.setId(uuid);
            data.setData(msgData);
            data.setListerner(listener);
            // Queueing and emitting both happen on the main looper, so the send queue is only
            // touched there. Outside the room the message just waits until sendCacheMsg resends it
            // after a later rejoin; a first join does not resend.
            callInMainLoop(new Runnable() {
                @Override
                public void run() {
                    mSendMsgCacheDatas.add(data);

                    if (mSocket != null && mIsInroom) {
                        sendStreamMsg(data);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 广播消息
     *
     * @param message  消息内容
     */
    public void sendBroadCastMsg(String message, SendListener listener) {
        // Same stream message with an empty targetId and save "0"; sendDirectionalMsg differs only
        // by passing a target.
        sendStreamMsg("stream", "", message, "0", listener);
    }

    /**
     * 定向消息
     *
     * @param message  消息内容
     * @param targetId 目标id
     */
    public void sendDirectionalMsg(String message, String targetId, SendListener listener) {
        sendStreamMsg("stream", targetId, message, "0", listener);
    }


    /**
     * Builds userId_role_index_millis, e.g. u1_2_3_T for the third message; the index keeps uuids
     * made in the same millisecond distinct.
     */
    private String generateUuid(String userid) {
        mIndex++;
        StringBuffer buffer = new StringBuffer();
        buffer.append(userid).append("_").append(mJoininfo.getUser().getUserRole()).append("_").append(mIndex);
        buffer.append("_").append(System.currentTimeMillis());
        return buffer.toString();
    }

    /***
     *  获取历史消息
     */
    private void sendGetHistoryMsg() {
        if (mSocket == null) {
            return;
        }

        // Requested only after a first join and only while connected; the single JSON ack is
        // replayed entry by entry through dealHistoryMessage.
        if (mIsConnect) {
            mSocket.emit("history_message", new JSONObject(), new Ack() {
                @Override
                public void call(Object... args) {
                    if (args.length > 0 && args[0] instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) args[0];
                        callInMainLoop(new Runnable() {
                            @Override
                            public void run() {
                                dealHistoryMessage(jsonObject.toString());
                            }
                        });
                    } else {
                        Logger.e("Channel:get history_message error!");
                    }
                }
            });
        }

    }

    /**
     * 获取缓存消息
     */
    private void sendGetCacheMsg() {
        if (mSocket == null) {
            return;
        }
        // Asks for messages missed since mCurrentUUID, the last new uuid received. Until the ack
        // arrives, onStream holds back live messages that are not marked cache 1.
        if (mIsConnect) {
            try {
                Logger.d("Channel:get cached msg:" + mCurrentUUID);
                JSONObject jsonRoom = new JSONObject();
                jsonRoom.put("uuid", mCurrentUUID);
                mIsCaching = true;
                mSocket.emit("cache_message", jsonRoom, new Ack() {
                    @Override
                    public void call(Object... args) {
                        callInMainLoop(new Runnable() {
                            @Override
                            public void run() {
                                notifyCacheMsg();
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 缓存消息返回
     */

    private void notifyCacheMsg() {
        // Clears the caching flag before replaying, so the held-back messages pass through
        // onStream normally and any that duplicate cached ones are dropped by uuid.
        Logger.d("request cache call back");
        mIsCaching = false;
        for (String msg : mRecvNotifyMsgCache) {
            onStream(msg);
        }
        mRecvNotifyMsgCache.clear();
    }

    /**
     * 重发缓存消息
     */
    private void sendCacheMsg() {
        if (mSocket == null) {
            return;
        }
        // Resends every queued message with its original uuid, including messages already acked
        // that still sit behind an unacked head.
        if (mIsConnect) {
            Logger.d("send cache stream list");
            // 埋点：开始重发消息
            ReportManager.reportResendCacheMessage(mJoininfo.getUser().getUserId(),mJoininfo.getClassInfo().getClassID(),mJoininfo.getClassInfo().getInstitutionID(),mSendMsgCacheDatas.size());

            for (MsgCacheData data : mSendMsgCacheDatas) {
                sendStreamMsg(data);
            }
        }

    }

    /***
     * 注册关注消息
     * @param key    Stream    当前需要订阅的消息通道
     * @param listen  监听消息 Stream 中的消息
     */
    public void registeMsgListener(String key, RecvListener listen) {
        // Registering the same listener twice makes it receive each notice twice.
        addRecvListener(key, listen);
    }

    /***
     *  取消注册监听消息
     */
    public void unRegisteMsgListener(String key, RecvListener listen) {
        removeRecvListener(key, listen);
    }

    /**
     * Runs on every connect event. It cancels a pending long-disconnect notice and, once per
     * connection, emits authenticate with credentials, room, instid and userid.
     */
    private void onConnect() {
        if(!isInit || mMainHandler == null){
               return;
        }
        mMainHandler.removeMessages(MsgTypeEnum.long_disconnect.ordinal());

        if (!mIsConnect) {
            mIsConnect = true;
            Logger.d("connected!");
            try {
                JSONObject jsonObject = new JSONObject();


                // When getIsZhiboyun returns 1, a non-empty token is sent as Bearer plus the token
                // and instid becomes "0"; otherwise the token is sent unchanged.
                String token = mJoininfo.getUser().getUserToken();
                if (1 == mJoininfo.getClassInfo().getIsZhiboyun()) { // 直播云需要添加字段
                    if (!TextUtils.isEmpty(token)) {
                        token = "Bearer " + mJoininfo.getUser().getUserToken();
                    }
                }

                // A token takes priority over a code. With neither, authenticate is still emitted
                // without credentials and only an error is logged.
                if (!TextUtils.isEmpty(token)) {
                    jsonObject.put("token", token);

                } else if (!TextUtils.isEmpty(mJoininfo.getUser().getUserCode())){
                        jsonObject.put("code", mJoininfo.getUser().getUserCode());
                }else{
                    Logger.e("msg channel: authorize para wrong");
                }

                jsonObject.put("room", mJoininfo.getClassInfo().getClassID());
                if (1 == mJoininfo.getClassInfo().getIsZhiboyun()) {
                    jsonObject.put("instid", "0");
                } else {
                    jsonObject.put("instid", mJoininfo.getClassInfo().getInstitutionID());
                }
                jsonObject.put("userid", mJoininfo.getUser().getUserId());

                // mIsJoined true means this connect follows an earlier join, so it is reported as
                // a rejoin (kind 2).
                if (mIsJoined){
                    // 重新加入房间埋点
                    ReportManager.reportChannelJoinRoom(mJoininfo,2);
                }

                mSocket.emit("authenticate", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a disconnect from inside the room arms the 180000 ms notice; onConnect cancels it if
     * the socket comes back in time.
     */
    private void onDisconnect() {
        Logger.e("disconnect");
        if(mIsInroom){
            ReportManager.reportChannelDisconnect(mJoininfo.getUser().getUserId(),mJoininfo.getClassInfo().getClassID(),mJoininfo.getClassInfo().getInstitutionID());

            // 断线超过3分钟未恢复则通知长时间断线
            Message msg = Message.obtain(mMainHandler,MsgTypeEnum.long_disconnect.ordinal(),"");
            mMainHandler.sendMessageDelayed(msg,DISCONNECT_MAX_TIME);
        }
        mIsConnect = false;
        mIsInroom = false;
        // Stream listeners learn of the drop before any reconnect attempt is made.
        notifyRecvListener("Stream", "{\"api\":\"connectstate\",\"type\":\"disconnect\"}");
        tryReconnect("the connection disconnected");
    }

    /**
     * After the first join this only clears mIsConnect. Before it, each error spends one attempt.
     * With none left, the socket is disconnected on the main looper and the join listener gets
     * connect error!, reported with code 1001.
     */
    private void onConnectError() {
        mIsConnect = false;
        Logger.e("msgchannel:connected error!");
        if(!mIsJoined){
            if (mConnectCount > 0) {
                mConnectCount--;
            } else {
                if (mJoinCallBack != null) {
                    Logger.e("msgchannel:connected error to maxcount!");
                    callInMainLoop(new Runnable() {
                        @Override
                        public void run() {
                            mSocket.disconnect();

                            MsgResultBase resultBase = new MsgResultBase();
                            resultBase.setSuccess(false);
                            resultBase.setErrorMsg("connect error!");
                            ReportManager.reportChannelJoinRoomRet(mJoininfo,1,1001);
                            if (mJoinCallBack != null) {
                                mJoinCallBack.OnResponse(resultBase);
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * Runs when the server sends authenticated; it requests join_room and handles the ack. The
     * report uses kind 1 for a first join and 2 for a rejoin, with result 0 for a JSON ack and 1
     * otherwise.
     */
    private void onAuthenticate() {
        Logger.d("authenticate success!");
        try {
            JSONObject jsonRoom = new JSONObject();
            jsonRoom.put("username", mJoininfo.getUser().getUserName());
            jsonRoom.put("room", mJoininfo.getClassInfo().getClassID());
            jsonRoom.put("userid", mJoininfo.getUser().getUserId());
            jsonRoom.put("role", mJoininfo.getUser().getUserRole());
            jsonRoom.put("avatar", mJoininfo.getUser().getAvatar());
            // playmode 1 and device 5 are fixed values; classmode falls back to 5 when there is no
            // class info.
            jsonRoom.put("playmode", 1);
            jsonRoom.put("device", 5);
            jsonRoom.put("classmode", (mJoininfo == null || mJoininfo.getClassInfo() == null) ? 5 : mJoininfo.getClassInfo().getClasstype());
            mSocket.emit("join_room", jsonRoom, new Ack() {
                @Override
                public void call(Object... args) {
                    if (args.length > 0 && args[0] instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) args[0];
                        callInMainLoop(new Runnable() {
                            @Override
                            public void run() {
                                int eventCode = mIsJoined? 2 : 1;

                                ReportManager.reportChannelJoinRoomRet(mJoininfo,eventCode,0);

                                dealJoinRoomAck(jsonObject.toString());
                            }
                        });
                    } else {
                        callInMainLoop(new Runnable() {
                            @Override
                            public void run() {
                                int eventCode = mIsJoined? 2 : 1;
                                ReportManager.reportChannelJoinRoomRet(mJoininfo,eventCode,1);


                            }
                        });
                        Logger.e(getClass().getName(), "Channel:get history_message error!");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onAuthenticateFail() {
        Logger.e("msgchannel:authenticate failed!");
        // Before the first join the join listener hears the failure; a rejoin has none to tell.
        if (!mIsJoined && mJoinCallBack != null) {
            MsgResultBase resultBase = new MsgResultBase();
            resultBase.setSuccess(false);
            resultBase.setErrorMsg("authenticate failed!");
            mJoinCallBack.OnResponse(resultBase);
        }
    }

    /**
     * Retries only before the first join. With mConnectCount at 5 it logs attempt 1 and leaves 4.
     * At 0 the join listener gets the given error along with a 1001 report. After a join it
     * returns at once.
     */
    private void tryReconnect(final String error) {
        if (!isInit && mSocket == null) {
            return;
        }
        if (mIsJoined) {
            return;
        }
        if (mConnectCount > 0) {
            mSocket.connect();
            Logger.d(String.format(Locale.ENGLISH,"try reconnect %d times",5 - mConnectCount + 1));
            mConnectCount--;

        } else {
            if (mJoinCallBack != null) {
                Logger.e("try reconnect to maxcount!");
                callInMainLoop(new Runnable() {
                    @Override
                    public void run() {
                        MsgResultBase resultBase = new MsgResultBase();
                        resultBase.setSuccess(false);
                        resultBase.setErrorMsg(error);
                        ReportManager.reportChannelJoinRoomRet(mJoininfo,1,1001);

                        if (mJoinCallBack != null) {
                            mJoinCallBack.OnResponse(resultBase);
                        }
                    }
                });

            }
        }


    }

    /**
     * join_room, leave_room and offline events all go through dealMemberCountChanged; the type
     * word they pass becomes the teacherstate type.
     */
    private void onJoinRoom(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            dealMemberCountChanged(jsonObject, "join");
            Logger.d("Channel:notify onJoinRoom: " + data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onLeaveRoom(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            dealMemberCountChanged(jsonObject, "leave");
            Logger.d("notify leave room: " + data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onForceExit(String data) {
        // The force_exit payload is ignored; listeners always get the same fixed forceexit notice.
        notifyRecvListener("Stream", String.format("{\"api\":\"forceexit\",\"type\":\"%s\"}", "exitnow"));
        Logger.d("on force exit");
    }

    private void onOffline(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            dealMemberCountChanged(jsonObject, "offline");

            Logger.d("notify offline: " + data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Trimming only from the head keeps the queue in order for resends. Example: with queue A,B,C,
     * an ack for B marks B at index 1 and removes nothing; an ack for A at index 0 then removes A
     * and B and stops at unacked C. An unknown uuid marks nothing and calls no listener.
     */
    private void dealStreamAck(String uuid) {
        MsgResultBase resultBase = new MsgResultBase();
        resultBase.setSuccess(true);
        int index = 0;
        SendListener listerner = null;
        for (MsgCacheData data : mSendMsgCacheDatas) {
            if (data.getId().equals(uuid)) {
                listerner = data.getListerner();
                data.setmHaveCallBack(true);
                break;
            }
            index++;
        }
        // 队首消息已回执时，移除队首连续已回执的消息
        if (index ==0 && mSendMsgCacheDatas.size()>0){
            MsgCacheData data = mSendMsgCacheDatas.get(0);
            while(data !=null && data.ismHaveCallBack()){
                mSendMsgCacheDatas.remove(0);
                if (mSendMsgCacheDatas.size()>0){
                    data = mSendMsgCacheDatas.get(0);
                }else{
                    data = null;
                }
            }
        }
        if (listerner != null) {
            listerner.OnResponse(resultBase);
        }
        Logger.d("stream send ack:" + uuid);
    }

    /**
     * Handles events whose payload is a String: every JSON event, plus any event posted with no
     * arguments.
     */
    protected void dealMainLoopOnMsg(MsgTypeEnum type, String data) {
        switch (type) {
            case connect:
                onConnect();
                break;
            case authenticate:
                onAuthenticate();
                break;
            case authenticate_fail:
                onAuthenticateFail();
                break;
            case disconnect:
                onDisconnect();
                break;
            case connect_error:
                onConnectError();
                break;
            case stream:
                onStream(data);
                break;
            case join_room:
                onJoinRoom(data);
                break;
            case leave_room:
                onLeaveRoom(data);
                break;
            case offline:
                onOffline(data);
                break;
            case force_exit:
                onForceExit(data);
                break;
            case long_disconnect:
                onLongDisconnect();
                break;
            case online_counts:
                onLineCounts(data);
                break;
        }
    }

    private void onLineCounts(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // The count arrives as a string field; a missing field parses as 0, which
            // notifyMembercountChanged ignores.
            int counts = Integer.parseInt(jsonObject.optString("onlinecounts","0"));
            notifyMembercountChanged(counts);
            Logger.d("notify online_counts: " + data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onLongDisconnect(){
        if(mLongDisconnectCallBack != null){
            mLongDisconnectCallBack.onLongDisconnect("long disconnect that will cause to lose message!");
        }
        Logger.d("error","long disconnect that will cause to lose message!");
    }

    /**
     * Only a Long payload is passed on as a delay value; any other payload is ignored.
     */
    private void onPong(Object data){
        if(data instanceof Long){
            QualityStateManager.getInstance().addChannelDelayValue((Long)data);
        }
    }

    /**
     * Handles events whose payload is not a String, such as pong's number; connect_error reaches
     * this method or dealMainLoopOnMsg depending on its payload type.
     */
    protected void dealMainLoogMsg(MsgTypeEnum type, Object data) {
        switch (type) {
            case connect_error:
                onConnectError();
                break;
            case pong:
                onPong(data);
            break;
            case error:
                dealError(data);
                break;
            default:
                break;
        }
    }

    /**
     * message.what indexes MsgTypeEnum. A String payload goes to dealMainLoopOnMsg, a call_in_main
     * Runnable runs directly, and any other payload goes to dealMainLoogMsg.
     */
    private void initMainHandler() {
        Looper looper = Looper.getMainLooper();
        if (looper != null) {
            mMainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    MsgTypeEnum type = MsgTypeEnum.values()[message.what];
                    if (message.obj instanceof String) {
                        String data = (String) message.obj;
                        dealMainLoopOnMsg(type, data);
                    } else {
                        if (type == MsgTypeEnum.call_in_main) {
                            Runnable r = (Runnable) message.obj;
                            r.run();
                        } else {
                            dealMainLoogMsg(type, message.obj);
                        }
                    }

                    // Returning false lets Handler.handleMessage run afterwards, which does
                    // nothing for a plain Handler.
                    return false;
                }
            });
        }
    }

    /**
     * Created by init on the main looper and set to null by uninit; the posting helpers check it
     * for null before use.
     */
    Handler mMainHandler;


    private void dealError(Object data) {

        Logger.e("channel error!");
    }

    /**
     * Returns false for a uuid already seen. For a new one it evicts entries whose time differs
     * from this message's by more than 180000 ms (an entry at 1000000 goes when a message at
     * 1200000 arrives), stores the uuid and makes it mCurrentUUID. A non-numeric time counts as 0.
     */
    private boolean addRecvCache(String curUuid, String timeStr) {

        Long curTime = timeStr.matches("\\d+") ? Long.parseLong(timeStr) : 0L;
        if (mRecvMsgCacheDatas.containsKey(curUuid)) {
            return false;
        } else {
            for (Iterator<String> it = mRecvMsgCacheDatas.keySet().iterator(); it.hasNext(); ) {
                String uuid = it.next();
                Long cacheTime = mRecvMsgCacheDatas.get(uuid);
                if (Math.abs(curTime - cacheTime) > mCacheTime) {//与当前time相差超过缓存时长，删除缓存项
                    it.remove();
                }
            }
            mRecvMsgCacheDatas.put(curUuid, curTime);
        }
        mCurrentUUID = curUuid;//每次刷新标志uuid
        return true;
    }

    /**
     * Messages held back during a cache fetch are stored before de-duplication, so they are
     * checked when replayed. Messages without a uuid skip de-duplication, and an mtype other than
     * stream or class is dropped.
     */
    private void onStream(String data) {

        try {
            JSONObject jsonData = new JSONObject(data);
            String uuid = jsonData.optString("uuid", "");
            String index = jsonData.optString("index", "");
            // 获取缓存期间，非缓存消息先暂存
            if( mIsCaching && ((!jsonData.has("cache")) || jsonData.optInt("cache") != 1)){
                mRecvNotifyMsgCache.add(data);
                return;
            }

            String mtype = jsonData.optString("mtype", "message");
            String unixtime = jsonData.optString("unixtime");
            String message = jsonData.optString("message", "");
            if (!uuid.isEmpty() && addRecvCache(uuid, unixtime) == false) {
                Logger.d("stream recv repeat: " + data);
                return;
            }

            // For stream messages only the inner message text is forwarded to Stream listeners.
            if (mtype.equals("stream")){
                notifyRecvListener("Stream", message);
            }else if (mtype.equals("class")){
                dealClassMsg(message,unixtime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * A code other than 0 changes nothing. On success a rejoin first requests cached messages,
     * then resends queued ones, while a first join calls the join listener and requests history.
     * mIsJoined is set last so both checks see its value from before this ack.
     */
    private void dealJoinRoomAck(String data) {
        Logger.d("deal room ack:" + data);
        MsgAckJoinRoom resultObj = Json.get().toObject(data, MsgAckJoinRoom.class);
        if (resultObj.getCode() != 0) {
            Logger.e("msg channel:deal room ack:ret code is not ok");
            return;
        }
        if(mIsJoined){
            sendGetCacheMsg();
            sendCacheMsg();
        }
        TimeUtils.updateTimeError(resultObj.getData().getUnixtime());
        mIsInroom = true;
        notifyRecvListener("Stream", "{\"api\":\"connectstate\",\"type\":\"connect\"}");

        if(!mIsJoined){
            MsgResultBase resultBase = new MsgResultBase();
            resultBase.setSuccess(true);
            mJoinCallBack.OnResponse(resultBase);

            sendGetHistoryMsg();
        }
        notifyMembercountChanged(resultObj.getData().getOnlinecounts());
        mIsJoined =true;

        Logger.d("Channel:join msg: " + data);
        return;
    }

    private void dealLeaveRoomAck(String data) {
        Logger.d("leave room ack");
        MsgAckJoinRoom resultObj = Json.get().toObject(data, MsgAckJoinRoom.class);
        if (resultObj.getCode() != 0) {
            return;
        }
        mIsJoined = false;
        return;
    }

    /**
     * Only cmdtype start and end produce notices; roomId defaults to empty and unixtime comes from
     * the outer message.
     */
    private void dealClassMsg(String data,String unixtime){
        try {
            JSONObject jsonObject =new JSONObject(data);
            String roomId = jsonObject.optString("roomId","");
            String cmdtype = jsonObject.optString("cmdtype","");
            if (cmdtype.equals("start")){
                notifyRecvListener("Stream",String.format("{\"api\":\"startclass\",\"room\":\"%s\",\"unixtime\":\"%s\"}",roomId,unixtime));
            }else if (cmdtype.equals("end")){
                notifyRecvListener("Stream",String.format("{\"api\":\"endclass\",\"room\":\"%s\",\"unixtime\":\"%s\"}",roomId,unixtime));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private boolean isMe(String userID){
        return mJoininfo.getUser().getUserId().equals(userID);
    }

    /**
     * The online count is forwarded only for other users' changes. A change by the user whose id
     * matches the teacher id also yields teacherstate with the event type.
     */
    private void dealMemberCountChanged(JSONObject resultObj, String type) {
        String userid = resultObj.optString("userid","0");
        if(!isMe(userid)){
            notifyMembercountChanged(resultObj.optInt("onlinecounts",0));
        }

        if(userid.equals(mJoininfo.getClassInfo().getTeacherID())){
            notifyRecvListener("Stream", String.format(Locale.ENGLISH,"{\"api\":\"teacherstate\",\"type\":\"%s\"}", type));
        }

    }
    /**
     * Counts of 0 or less are not forwarded.
     */
    private void notifyMembercountChanged(int onlinecounts){
        if(onlinecounts>0){
            notifyRecvListener("Stream", String.format(Locale.ENGLISH,"{\"api\":\"onlinecount\",\"count\":%d}", onlinecounts));
        }
    }

    private String getRoomId(String data) {
        String[] datas = data.split(",");
        String roomId = "";
        for (String str : datas) {
            if (str.indexOf("roomId=") == 0) {
                roomId = str.substring(7);
                break;
            }
        }
        return roomId;
    }

    /**
     * Each history_list entry goes through onStream as text, so history is de-duplicated and,
     * during a cache fetch, held back like live messages. A missing history_list or any other
     * exception only prints a trace.
     */
    private void dealHistoryMessage(String data){
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject jsonData = jsonObject.optJSONObject("data");
            if (jsonData != null) {
                JSONArray arrayList = jsonData.getJSONArray("history_list");
                int size = arrayList.length();
                for (int i = 0; i < size; i++) {
                    onStream(arrayList.optString(i));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Creates the socket with websocket as the only transport and binds each server event to its
     * own EmitterListener. Server events authenticated and unauthenticated map to authenticate and
     * authenticate_fail, and connect_timeout shares the connect_error listener. Returns false only
     * when the URL cannot be parsed.
     */
    private boolean onListenKeyMsg() {
        try {
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            mSocket = IO.socket(mUrl, options);


            EmitterListener listener = new EmitterListener(MsgTypeEnum.connect);
            mRecvListener.put(MsgTypeEnum.connect, listener);
            mSocket.on("connect", listener);

            listener = new EmitterListener(MsgTypeEnum.disconnect);
            mRecvListener.put(MsgTypeEnum.disconnect, listener);
            mSocket.on("disconnect", listener);

            //连接错误
            listener = new EmitterListener(MsgTypeEnum.connect_error);
            mRecvListener.put(MsgTypeEnum.connect_error, listener);
            mSocket.on("connect_error", listener);//连接错误timeout
            mSocket.on("connect_timeout", listener);


            listener = new EmitterListener(MsgTypeEnum.error);
            mRecvListener.put(MsgTypeEnum.error, listener);
            mSocket.on("error", listener);

            listener = new EmitterListener(MsgTypeEnum.pong);
            mRecvListener.put(MsgTypeEnum.pong, listener);
            mSocket.on("pong", listener);

            //认证
            listener = new EmitterListener(MsgTypeEnum.authenticate);
            mRecvListener.put(MsgTypeEnum.authenticate, listener);
            mSocket.on("authenticated", listener);
            //认证失败
            listener = new EmitterListener(MsgTypeEnum.authenticate_fail);
            mRecvListener.put(MsgTypeEnum.authenticate_fail, listener);
            mSocket.on("unauthenticated", listener);

            //用户加入
            listener = new EmitterListener(MsgTypeEnum.join_room);
            mRecvListener.put(MsgTypeEnum.join_room, listener);
            mSocket.on("join_room", listener);
            //用户离开
            listener = new EmitterListener(MsgTypeEnum.leave_room);
            mRecvListener.put(MsgTypeEnum.leave_room, listener);
            mSocket.on("leave_room", listener);
            //用户掉线
            listener = new EmitterListener(MsgTypeEnum.offline);
            mRecvListener.put(MsgTypeEnum.offline, listener);
            mSocket.on("offline", listener);
            //课堂流消息
            listener = new EmitterListener(MsgTypeEnum.stream);
            mRecvListener.put(MsgTypeEnum.stream, listener);

            mSocket.on("stream", listener);
            //在线人数
            listener = new EmitterListener(MsgTypeEnum.online_counts);
            mRecvListener.put(MsgTypeEnum.online_counts, listener);
            mSocket.on("online_counts", listener);
            //强制退出
            listener = new EmitterListener(MsgTypeEnum.force_exit);
            mRecvListener.put(MsgTypeEnum.force_exit, listener);

            mSocket.on("force_exit", listener);

            return true;

        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Unbinds each event using the same listener instance made in onListenKeyMsg, then drops the
     * socket and the listener map.
     */
    private void offListenKeyMsg() {
        mSocket.off("connect", mRecvListener.get(MsgTypeEnum.connect));
        mSocket.off("disconnect", mRecvListener.get(MsgTypeEnum.disconnect));
        mSocket.off("connect_error", mRecvListener.get(MsgTypeEnum.connect_error));
        mSocket.off("connect_timeout", mRecvListener.get(MsgTypeEnum.connect_error));
        mSocket.off("error", mRecvListener.get(MsgTypeEnum.error));
        mSocket.off("pong", mRecvListener.get(MsgTypeEnum.pong));
        mSocket.off("authenticated", mRecvListener.get(MsgTypeEnum.authenticate));
        mSocket.off("unauthenticated", mRecvListener.get(MsgTypeEnum.authenticate_fail));
        mSocket.off("join_room", mRecvListener.get(MsgTypeEnum.join_room));
        mSocket.off("leave_room", mRecvListener.get(MsgTypeEnum.leave_room));
        mSocket.off("offline", mRecvListener.get(MsgTypeEnum.offline));
        mSocket.off("stream", mRecvListener.get(MsgTypeEnum.stream));

        mSocket.off("online_counts", mRecvListener.get(MsgTypeEnum.online_counts));

        mSocket.off("force_exit", mRecvListener.get(MsgTypeEnum.force_exit));

        mSocket = null;
        mRecvListener.clear();
    }

    /**
     * Posts the event type with its raw payload; nothing is posted once uninit has removed the
     * handler.
     */
    private void sendToMainLoop(MsgTypeEnum type, Object data) {
        if (mMainHandler != null) {
            Message message = mMainHandler.obtainMessage(type.ordinal(), data);
            mMainHandler.sendMessage(message);
        }
    }

    /**
     * Returns to the pre-join state: flags cleared, listeners and pending notifications dropped,
     * index back to 0 and five connect attempts restored. The send queue and uuid cache are left
     * for enterInit to clear on the next joinRoom.
     */
    private void resetParas() {
        resetRecvListener();
        mRecvNotifyMsgCache.clear();
        mIsJoined = false;
        mIsInroom = false;
        mIsConnect = false;
        mJoinCallBack = null;
        mIndex = 0;
        mSocket = null;
        mConnectCount = 5;

    }
    private LongDisconnectListener mLongDisconnectCallBack;

    /**
     * An empty key or a null listener is ignored.
     */
    private void addRecvListener(String type, RecvListener listener) {
        if (TextUtils.isEmpty(type) || listener == null) {
            return;
        }

        if (mRecvListenerMap.containsKey(type)) {
            List<RecvListener> listeners = mRecvListenerMap.get(type);
            listeners.add(listener);
        } else {
            List<RecvListener> listeners = new ArrayList<>();
            listeners.add(listener);
            mRecvListenerMap.put(type, listeners);
        }
    }

    /**
     * Removes only the first entry identical to the listener, and removes the key once its list is
     * empty.
     */
    private void removeRecvListener(String type, RecvListener listener) {
        if (TextUtils.isEmpty(type) || listener == null) {
            return;
        }
        if (mRecvListenerMap.containsKey(type)) {
            List<RecvListener> listeners = mRecvListenerMap.get(type);
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                if (listener == listeners.get(i))
                {
                    listeners.remove(i);
                    break;
                }
            }
            if (listeners.size() == 0) {
                mRecvListenerMap.remove(type);
            }
        }

    }
    /**
     * Does nothing after uninit; listeners are called in registration order, each with the same
     * text.
     */
    private void notifyRecvListener(String type, String data) {
        if(!isInit){
            return;
        }
        if (mRecvListenerMap.containsKey(type)) {
            List<RecvListener> listeners = mRecvListenerMap.get(type);
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                if (listeners.get(i) != null){
                    listeners.get(i).onReceive(data);
                }
            }
        }
    }

    private void resetRecvListener() {

        for (List<RecvListener> listeners : mRecvListenerMap.values()) {
            listeners.clear();
        }

        mRecvListenerMap.clear();
    }
}
