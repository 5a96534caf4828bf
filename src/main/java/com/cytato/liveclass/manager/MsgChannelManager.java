/*
 * Keeps one Socket.IO connection for a live class room and relays room events to listeners as
 * small JSON strings. A single shared instance connects to the given URL with a control path
 * appended, authenticates, joins a room and then exchanges stream messages. Socket callbacks are
 * posted to a main-looper Handler, keyed by MsgTypeEnum ordinals, so most flag, cache and listener
 * handling runs on the main thread. The expected order is init, then joinRoom on the same thread,
 * then sends and listener registration, then leaveRoom and uninit. Outgoing stream messages stay
 * queued until they are acknowledged in order, and are resent after a re-join. Incoming messages
 * are de-duplicated by uuid, and after a reconnect live messages are held until the missed ones
 * have been requested.
 */
package com.cytato.liveclass.manager;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.MsgAckJoinRoom;
import com.cytato.liveclass.entity.MsgCacheData;
import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.utils.FileLoger;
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

    private static MsgChannelManager mInstance;
    private Socket mSocket;
    private String mUrl;
    /**
     * True from the first successful join ack until a leave ack with code 0, a new joinRoom or
     * uninit. It survives disconnects, which is how dealJoinRoomAck and onConnect tell a re-join
     * from a first join.
     */
    private boolean mIsJoined;
    /**
     * True only while the room is joined and the socket is up. A successful join ack sets it;
     * disconnect, a leave ack, joinRoom and uninit clear it. Stream sends made while it is false
     * are only queued.
     */
    private boolean mIsInroom;
    /**
     * Set by onConnect so a second connect event does not authenticate twice, and cleared on
     * disconnect and on connect errors. History requests, cache requests and resends are emitted
     * only while it is true.
     */
    private boolean mIsConnect;
    /**
     * While true, onStream holds live messages that are not marked cache=1 in mRecvNotifyMsgCache.
     * sendGetCacheMsg raises it, and the ack of that request lowers it.
     */
    private boolean mIsCaching;
    /**
     * Connection attempts left before the first join. onConnectError and tryReconnect both consume
     * it, and only resetParas restores it to 5.
     */
    private int mConnectCount = 5;
    private JoinListener mJoinCallBack;
    private final String TAG = "MsgChannelManager";
    private WCRClassJoinInfo mJoininfo;
    /**
     * Per-session sequence number. generateUuid bumps it for every outgoing message, and
     * resetParas sets it back to 0.
     */
    private int mIndex;
    /**
     * Thread that called init. clearCache compares against it, so joinRoom must run on that
     * thread.
     */
    private Thread mCurrentThread;
    /**
     * Outgoing stream messages in send order, kept until they and every earlier entry are
     * acknowledged. sendCacheMsg resends whatever remains.
     */
    private List<MsgCacheData> mSendMsgCacheDatas = new ArrayList<>();
    /**
     * Maps the uuid of each recently received stream message to its unixtime; addRecvCache uses it
     * to drop repeats.
     */
    private Map<String, Long> mRecvMsgCacheDatas = new HashMap<>();
    /**
     * Raw live stream messages held while a cache request is pending; notifyCacheMsg replays them
     * in arrival order.
     */
    private List<String> mRecvNotifyMsgCache = new ArrayList<>();
    /**
     * uuid of the newest stream message accepted by addRecvCache. It is sent as the uuid field of
     * the cache_message request.
     */
    private String mCurrentUUID;
    //缓存超时时间
    private static final long CACHE_TIME = 3 * 60 * 1000;
    //断线时间超过此时间，消息可能会丢失
    private static final long DISCONNECT_MAX_TIME = 3 * 60 * 1000;
    /**
     * Only NONE, READY and ERROR are assigned in this class, by init and uninit.
     */
    private MsgChannelStatus mState;
    /**
     * Receive listeners keyed by a type name. Every notification in this class goes to the
     * "Stream" key.
     */
    private Map<String, List<RecvListener>> mRecvListenerMap = new HashMap<>();
    /**
     * Socket listener instance registered for each event type, kept so offListenKeyMsg can remove
     * the same instances.
     */
    private Map<MsgTypeEnum, EmitterListener> mRecvListener = new HashMap<>();
    private boolean isInit;
    /**
     * Main-looper handler created by init and set to null by uninit. While it is null,
     * callInMainLoop and sendToMainLoop drop their work.
     */
    Handler mMainHandler;

    /**
     * Lazily creates the shared instance on the first call and never replaces it, so uninit
     * followed by init reuses the object with a new socket and handler.
     */
    public static MsgChannelManager getInstance() {
        if (mInstance == null) {
            mInstance = new MsgChannelManager();
        }
        return mInstance;
    }

    //初始化聊天通道,1.构造对象，2，监听或移除监听
    public boolean init(String url) {
        // A second init does nothing and returns true, even when the first one failed to create
        // the socket, because isInit is set on both outcomes.
        if (isInit) return true;
        mState = MsgChannelStatus.NONE;
        // The segment is appended to the existing path, so a base path of /edu becomes
        // /edu/control while host and query stay unchanged.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendPath("control");
        mUrl = builder.build().toString();
        boolean ret = true;
        mCurrentThread = Thread.currentThread();
        initMainHandler();
        // Creates the socket and attaches the event listeners without connecting; the connection
        // starts in joinRoom.
        ret = onListenKeyMsg();
        if (ret) {
            mState = MsgChannelStatus.READY;
        } else {
            mState = MsgChannelStatus.ERROR;
        }
        isInit = true;
        return ret;
    }

    public void uninit() {
        if (!isInit) return;
        // Listeners are detached before resetParas because offListenKeyMsg needs mSocket, and both
        // offListenKeyMsg and resetParas set it to null.
        if (mSocket != null) {
            mSocket.disconnect();
            offListenKeyMsg();
        }
        resetParas();
        mState = MsgChannelStatus.NONE;
        mCurrentThread = null;
        // With the handler gone, socket callbacks that still arrive are dropped by sendToMainLoop.
        // Messages already queued find isInit false in the guards that check it.
        mMainHandler = null;
        isInit = false;
    }

    //进入上课房间
    public boolean joinRoom(WCRClassJoinInfo info, JoinListener callback) {
        // Failures found before the socket is touched are reported synchronously through the same
        // callback, and the method returns false.
        if (!isInit) {
            MsgResultBase errorRet = new MsgResultBase();
            errorRet.setSuccess(false);
            errorRet.setErrorMsg("socket is not init or init failed");
            callback.OnResponse(errorRet);
            return false;
        }
        if (mIsInroom) {
            MsgResultBase errorRet = new MsgResultBase();
            errorRet.setSuccess(false);
            errorRet.setErrorMsg("you have already joined the room");
            callback.OnResponse(errorRet);
            return false;
        }
        mJoininfo = info;
        mJoinCallBack = callback;
        // Resets the flags and the send, receive and held-message caches. It throws
        // IllegalStateException when called off the init thread, so joinRoom carries that
        // precondition.
        enterInit();
        FileLoger.Log(TAG, "join room begin");
        if (mSocket != null) {
            // The last argument 1 marks a first join here; onConnect reports 2 when a connection
            // comes back after a join.
            ReportManager.reportChannelJoinRoom(mJoininfo.getUser().getUserId(), mJoininfo.getClassInfo().getClassID(),
                    mJoininfo.getClassInfo().getInstitutionID(),1);
            // A socket still connected since a left room gets no new connect event.
            if (mSocket.connected()) {
                onConnect();
            } else {
                mSocket.connect();
            }
            return true;
        } else {
            MsgResultBase errorRet = new MsgResultBase();
            errorRet.setSuccess(false);
            errorRet.setErrorMsg("socket is not init or init failed");
            callback.OnResponse(errorRet);
            return false;
        }

    }

    //退出上课房间
    public void leaveRoom() {
        if (!isInit) return;
        FileLoger.Log(TAG, "leaveRoom");
        // Nothing is emitted unless a join has succeeded. mIsJoined and mIsInroom are cleared only
        // when the ack code is 0.
        if (!mIsJoined) return;
        // The socket stays connected after leaving, so a later joinRoom goes straight to
        // onConnect. An ack without a JSONObject argument is ignored.
        JSONObject data = new JSONObject();
        mSocket.emit("leave_room", data, new Ack() {
            @Override
            public void call(Object... args) {
                if (args.length > 0 && args[0] instanceof JSONObject) {
                    final JSONObject data = (JSONObject) args[0];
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


    /**
     * Prepares a new join. mConnectCount is left as it is, so attempts consumed earlier in the
     * session are not restored.
     */
    private void enterInit() {
        mIsJoined = false;
        mIsInroom = false;
        mIsConnect = false;
        clearCache();
    }

    private void clearCache() {
        if (Thread.currentThread().getId() != mCurrentThread.getId()) {//不是在初始化线程中调用
            throw new IllegalStateException("call sendStreamMsg must be in init thread!");
        }
        mSendMsgCacheDatas.clear();
        mRecvMsgCacheDatas.clear();
        mRecvNotifyMsgCache.clear();
    }


    //发送系统通知消息
    public void sendStreamMsg(final MsgCacheData data) {
        if (!isInit) return;
        FileLoger.Log(TAG, "stream send " + data.getData().toString());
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


    //发送低质量消息
    public void sendLowQualityMsg(String mtype, String msg, String targetid) {
        // Dropped unless the channel is initialized and in the room; nothing is queued for later.
        if (!isInit || !mIsInroom) return;
        try {
            JSONObject data = new JSONObject();
            final String uuid = generateUuid(mJoininfo.getUser().getUserId());
            data.put("uuid", uuid);
            // generateUuid has already advanced mIndex, so index equals the number inside uuid,
            // and the post-increment then advances mIndex again. Starting from mIndex 4, the uuid
            // carries 5, index is 5 and mIndex ends at 6.
            data.put("index", mIndex++);
            data.put("mtype", mtype);
            data.put("targetid", targetid);
            data.put("message", msg);
            final MsgCacheData cd = new MsgCacheData();
            cd.setId(uuid);
            cd.setData(data);
            // The JSON is built on the caller's thread but emitted from the main loop.
            callInMainLoop(new Runnable() {
                @Override
                public void run() {
                    sendLowQualityMsgInnerInMainThread(cd);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendLowQualityMsgInnerInMainThread(MsgCacheData data) {
        // Not cached and not resent; the ack is ignored. Dropped once uninit cleared the socket.
        if (mSocket == null) return;
        mSocket.emit("netstate", data.getData(), new Ack() {
            @Override
            public void call(Object... args) {
            }
        });
    }


    /**
     * Runs on the main looper: at once when called there, else posted. After uninit the handler
     * is null and the runnable is dropped.
     */
    private void callInMainLoop(Runnable run) {
        if (mMainHandler == null) return;
        if (Looper.myLooper() == mMainHandler.getLooper()) {
            run.run();
            return;
        }
        Message msg = mMainHandler.obtainMessage(MsgTypeEnum.call_in_main.ordinal(), run);
        mMainHandler.sendMessage(msg);
    }

    //发送系统通知消息
    public void sendStreamMsg(String mtype, String targetid, String msg, String save, final SendListener listener) {
        if (!isInit) return;
        try {
            JSONObject data = new JSONObject();
            final String uuid = generateUuid(mJoininfo.getUser().getUserId());
            data.put("uuid", uuid);
            // Unlike in sendLowQualityMsg, mIndex is not advanced here, so index equals the number
            // already embedded in uuid.
            data.put("index", mIndex);
            data.put("mtype", mtype);
            data.put("targetid", targetid);
            data.put("message", msg);
            data.put("save", save);
            data.put("trace_id", TimeUtils.getRandomNumber());
            final MsgCacheData cd = new MsgCacheData();
            cd.setId(uuid);
            cd.setData(data);
            cd.setListerner(listener);
            callInMainLoop(new Runnable() {
                @Override
                public void run() {
                    // The message is queued even when it is not sent, so one written while
                    // disconnected waits in the list. It goes out through sendCacheMsg after a
                    // re-join, and a new joinRoom clears it.
                    mSendMsgCacheDatas.add(cd);
                    if (mSocket != null && mIsInroom) {
                        sendStreamMsg(cd);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    //发送广播消息
    public void sendBroadCastMsg(String msg, SendListener listener) {
        // Only the empty targetid sets this apart from sendDirectionalMsg, which passes a target
        // id; both use mtype "stream" and save "0".
        sendStreamMsg("stream", "", msg, "0", listener);
    }

    //发送p2p消息
    public void sendDirectionalMsg(String msg, String targetid, SendListener listener) {
        sendStreamMsg("stream", targetid, msg, "0", listener);
    }


    /**
     * Increments mIndex and then forms "<userId>_<role>_<mIndex>_<millis>". With user "u7", role 1
     * and mIndex 2, the result is "u7_1_3_" followed by the current time in milliseconds.
     */
    private String generateUuid(String id) {
        mIndex++;
        return id + "_" + mJoininfo.getUser().getUserRole() + "_" + mIndex + "_" + System.currentTimeMillis();
    }

    /**
     * Requested after the first join only. Each entry of the answer is fed through onStream, so
     * the uuid de-duplication and the cache hold apply to history too.
     */
    private void sendGetHistoryMsg() {
        if (mSocket == null) return;
        if (mIsConnect) {
            mSocket.emit("history_message", new JSONObject(), new Ack() {
                @Override
                public void call(final Object... args) {
                    if (args.length > 0 && args[0] instanceof JSONObject) {
                        final JSONObject obj = (JSONObject) args[0];
                        callInMainLoop(new Runnable() {
                            @Override
                            public void run() {
                                dealHistoryMessage(obj.toString());
                            }
                        });
                    } else {
                        FileLoger.Log("eror", "Channel:get history_message error!");
                    }
                }
            });
        }
    }

    /**
     * Asks for messages missed while disconnected, naming the last accepted uuid. mIsCaching is
     * raised before the emit, and any ack, whatever its content, ends the hold through
     * notifyCacheMsg; until then onStream buffers live messages.
     */
    private void sendGetCacheMsg() {
        if (mSocket == null) return;
        if (mIsConnect) {
            try {
                FileLoger.Log(TAG, "Channel:get cached msg:" + mCurrentUUID);
                JSONObject obj = new JSONObject();
                obj.put("uuid", mCurrentUUID);
                mIsCaching = true;
                mSocket.emit("cache_message", obj, new Ack() {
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

    private void notifyCacheMsg() {
        FileLoger.Log(TAG, "request cache call back");
        // The flag is lowered before the replay so held messages pass through onStream instead of
        // being buffered again. Any already delivered by cache=1 stream messages are dropped there
        // as repeats.
        mIsCaching = false;
        for (String msg : mRecvNotifyMsgCache) {
            onStream(msg);
        }
        mRecvNotifyMsgCache.clear();

    }

    /**
     * Re-emits every entry still queued, in order, and the report carries their count. This
     * includes entries behind an unacknowledged head that were already acknowledged.
     */
    private void sendCacheMsg() {
        if (mSocket == null) return;
        if (mIsConnect) {
            FileLoger.Log(TAG, "send cache stream list");
            ReportManager.reportResendCacheMessage(mJoininfo.getUser().getUserId(), mJoininfo.getClassInfo().getClassID(),
                    mJoininfo.getClassInfo().getInstitutionID(), mSendMsgCacheDatas.size());
            for (MsgCacheData data : mSendMsgCacheDatas) {
                sendStreamMsg(data);
            }
        }
    }

    //注册系统通知消息监听
    public void registeMsgListener(String name, RecvListener callback) {
        addRecvListener(name, callback);
    }

    //移除系统通知消息监听
    public void unRegisteMsgListener(String name, RecvListener callback) {
        removeRecvListener(name, callback);
    }


    /**
     * Runs on a connect event, or directly from joinRoom when the socket is already connected, and
     * builds the authenticate payload. The server's answer arrives as an "authenticated" or
     * "unauthenticated" event, not as an ack.
     */
    private void onConnect() {
        if (!isInit || mMainHandler == null) return;
        // Reconnecting cancels the delayed long_disconnect warning queued by onDisconnect, so the
        // warning fires only when the link stays down for DISCONNECT_MAX_TIME.
        mMainHandler.removeMessages(MsgTypeEnum.long_disconnect.ordinal());
        if (!mIsConnect) {
            mIsConnect = true;
            FileLoger.Log(TAG, "connected!");
            try {
                JSONObject data = new JSONObject();
                String token = mJoininfo.getUser().getUserToken();
                // When getIsZhiboyun() returns 1, a non-empty token gets the "Bearer " prefix; the
                // same flag makes instid "0" below.
                if (1 == mJoininfo.getClassInfo().getIsZhiboyun() && !TextUtils.isEmpty(token)) {
                    token = "Bearer " + mJoininfo.getUser().getUserToken();
                }
                // A token wins over a user code. With neither, the payload goes out without
                // credentials after a log line.
                if (!TextUtils.isEmpty(token)) {
                    data.put("token", token);
                } else if (!TextUtils.isEmpty(mJoininfo.getUser().getUserCode())) {
                    data.put("code", mJoininfo.getUser().getUserCode());
                } else {
                    FileLoger.Log("error", "msg channel: authorize para wrong");
                }
                data.put("room", mJoininfo.getClassInfo().getClassID());
                if (1 == mJoininfo.getClassInfo().getIsZhiboyun()) {
                    data.put("instid", "0");//直播云的机构id都传0
                } else {
                    data.put("instid", mJoininfo.getClassInfo().getInstitutionID());
                }

                data.put("userid", mJoininfo.getUser().getUserId());
                // mIsJoined is still true on a reconnect, so this reports 2 for a re-join.
                if (mIsJoined) {
                    ReportManager.reportChannelJoinRoom(mJoininfo.getUser().getUserId(), mJoininfo.getClassInfo().getClassID(),
                            mJoininfo.getClassInfo().getInstitutionID(), 2);
                }
                mSocket.emit("authenticate", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a disconnect event. Only a drop while in the room schedules the long-disconnect
     * warning. Listeners always get the connectstate disconnect message, and before the first join
     * tryReconnect may connect again.
     */
    private void onDisconnect() {
        FileLoger.Log(TAG, "disconnect");
        if (mIsInroom) {
            ReportManager.reportChannelDisconnect(mJoininfo.getUser().getUserId(), mJoininfo.getClassInfo().getClassID(), mJoininfo.getClassInfo().getInstitutionID());
            // DISCONNECT_MAX_TIME is 180000 ms, so the warning arrives three minutes later unless
            // onConnect removes it first.
            Message msg = Message.obtain(mMainHandler, MsgTypeEnum.long_disconnect.ordinal(), "");
            mMainHandler.sendMessageDelayed(msg, DISCONNECT_MAX_TIME);
        }
        mIsConnect = false;
        // With mIsInroom false, later stream sends only queue until the next successful join ack.
        mIsInroom = false;
        notifyRecvListener("Stream", "{\"api\":\"connectstate\",\"type\":\"disconnect\"}");
        tryReconnect("the connection disconnected");
    }

    /**
     * Before the first join, each error consumes one attempt. Once none are left, the socket is
     * disconnected and the join callback gets a failure, reported with code 1001. After a join,
     * this only clears mIsConnect and logs.
     */
    private void onConnectError() {
        mIsConnect = false;
        FileLoger.Log("error", "msgchannel:connected error!");
        if (!mIsJoined) {
            if (mConnectCount > 0) {
                mConnectCount--;
            } else if (mJoinCallBack != null) {
                FileLoger.Log("error", "msgchannel:connected error to maxcount!");
                callInMainLoop(new Runnable() {
                    @Override
                    public void run() {
                        mSocket.disconnect();
                        MsgResultBase errorRet = new MsgResultBase();
                        errorRet.setSuccess(false);
                        errorRet.setErrorMsg("connect error!");
                        ReportManager.reportChannelJoinRoomRet(mJoininfo.getUser().getUserId(), mJoininfo.getClassInfo().getClassID(),
                                mJoininfo.getClassInfo().getInstitutionID(), 1, 1001);
                        if (mJoinCallBack != null) {
                            mJoinCallBack.OnResponse(errorRet);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on the "authenticated" event and emits join_room. The ack is reported as result 0 when
     * it carries a JSON object and as 1 otherwise, with direction 2 for a re-join. Only the JSON
     * case goes on to dealJoinRoomAck.
     */
    private void onAuthenticate() {
        FileLoger.Log(TAG, "authenticate success!");
        try {
            JSONObject data = new JSONObject();
            data.put("username", mJoininfo.getUser().getUserName());
            data.put("room", mJoininfo.getClassInfo().getClassID());
            data.put("userid", mJoininfo.getUser().getUserId());
            data.put("role", mJoininfo.getUser().getUserRole());
            data.put("avatar", mJoininfo.getUser().getAvatar());
            data.put("playmode", 1);
            data.put("device", 5);
            int classMode = 5;
            if (mJoininfo != null && mJoininfo.getClassInfo() != null) {
                classMode = mJoininfo.getClassInfo().getClasstype();
            }
            data.put("classmode", classMode);
            if (mSocket == null) {
                FileLoger.Log(TAG, "mSocket is null");
                return;
            }
            mSocket.emit("join_room", data, new Ack() {
                @Override
                public void call(final Object... args) {
                    if (args.length > 0 && args[0] instanceof JSONObject) {
                        final JSONObject data = (JSONObject) args[0];
                        callInMainLoop(new Runnable() {
                            @Override
                            public void run() {
                                int direction = mIsJoined ? 2 : 1;
                                ReportManager.reportChannelJoinRoomRet(mJoininfo.getUser().getUserId(), mJoininfo.getClassInfo().getClassID(),
                                        mJoininfo.getClassInfo().getInstitutionID(), direction, 0);
                                dealJoinRoomAck(data.toString());
                            }
                        });
                    } else {
                        callInMainLoop(new Runnable() {
                            @Override
                            public void run() {
                                int direction = mIsJoined ? 2 : 1;
                                ReportManager.reportChannelJoinRoomRet(mJoininfo.getUser().getUserId(), mJoininfo.getClassInfo().getClassID(),
                                        mJoininfo.getClassInfo().getInstitutionID(), direction, 1);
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
        FileLoger.Log("error", "msgchannel:authenticate failed!");
    }

    /**
     * Retries only before the first join, drawing on the same counter as onConnectError. The log
     * numbers attempts as 5 - mConnectCount + 1, so it prints 1 with 5 left and 5 with 1 left.
     * With none left, the join callback gets the given error text.
     */
    private void tryReconnect(final String error) {
        if (!isInit && mSocket == null) return;
        if (!mIsJoined) {
            if (mConnectCount > 0) {
                mSocket.connect();
                FileLoger.Log(TAG, String.format(Locale.ENGLISH, "try reconnect %d times", 5 - mConnectCount + 1));
                mConnectCount--;
            } else if (mJoinCallBack != null) {
                FileLoger.Log("error", "try reconnect to maxcount!");
                callInMainLoop(new Runnable() {
                    @Override
                    public void run() {
                        MsgResultBase errorRet = new MsgResultBase();
                        errorRet.setSuccess(false);
                        errorRet.setErrorMsg(error);
                        ReportManager.reportChannelJoinRoomRet(mJoininfo.getUser().getUserId(), mJoininfo.getClassInfo().getClassID(),
                                mJoininfo.getClassInfo().getInstitutionID(), 1, 1001);
                        if (mJoinCallBack != null) {
                            mJoinCallBack.OnResponse(errorRet);
                        }
                    }
                });
            }
        }
    }

    /**
     * onJoinRoom, onLeaveRoom and onOffline differ only in the type string handed to
     * dealMemberCountChanged, which becomes the teacherstate type when the event is about the
     * teacher.
     */
    private void onJoinRoom(String msg) {
        try {
            JSONObject data = new JSONObject(msg);
            dealMemberCountChanged(data, "join");
            FileLoger.Log(TAG, "Channel:notify onJoinRoom: " + msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onLeaveRoom(String msg) {
        try {
            JSONObject data = new JSONObject(msg);
            dealMemberCountChanged(data, "leave");
            FileLoger.Log(TAG, "notify leave room: " + msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The event payload is ignored; listeners always receive the fixed forceexit message with type
     * exitnow.
     */
    private void onForceExit(String msg) {
        final String data = String.format("{\"api\":\"forceexit\",\"type\":\"%s\"}", "exitnow");
        notifyRecvListener("Stream", data);
        FileLoger.Log(TAG, "on force exit");
    }

    private void onOffline(String msg) {
        try {
            JSONObject data = new JSONObject(msg);
            dealMemberCountChanged(data, "offline");
            FileLoger.Log(TAG, "notify offline: " + msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the acked entry and finds its position. index ends at the match, or at the list size
     * when nothing matches, and only an ack for the head trims the list.
     */
    private void dealStreamAck(String uuid) {
        MsgResultBase ret = new MsgResultBase();
        ret.setSuccess(true);
        int index = 0;
        SendListener listener = null;
        for (MsgCacheData data : mSendMsgCacheDatas) {
            if (data.getId().equals(uuid)) {
                listener = data.getListerner();
                data.setmHaveCallBack(true);
                break;
            }
            index++;
        }
        // Pops every leading acknowledged entry so send order is kept. For [A, B, C], an ack for B
        // removes nothing, and a later ack for A removes A and B, leaving C.
        if (index == 0 && mSendMsgCacheDatas.size() > 0) {
            MsgCacheData data = mSendMsgCacheDatas.get(0);
            while (data != null && data.ismHaveCallBack()) {
                mSendMsgCacheDatas.remove(0);
                if (mSendMsgCacheDatas.size() > 0) {
                    data = mSendMsgCacheDatas.get(0);
                } else {
                    data = null;
                }
            }
        }
        // The listener of a non-head entry still hears success at once; an unknown uuid calls no
        // listener.
        if (listener != null) {
            listener.OnResponse(ret);
        }
        FileLoger.Log(TAG, "stream send ack:" + uuid);
    }

    /**
     * Dispatch for events whose payload reached the handler as a String. That includes JSON
     * objects converted by EmitterListener and events without arguments, which arrive as "".
     */
    protected void dealMainLoopOnMsg(MsgTypeEnum mtype, String msg) {
        switch (mtype) {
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
                onStream(msg);
                break;

            case join_room:
                onJoinRoom(msg);
                break;

            case leave_room:
                onLeaveRoom(msg);
                break;

            case offline:
                onOffline(msg);
                break;

            case force_exit:
                onForceExit(msg);
                break;
            case long_disconnect:
                onLongDisconnect();
                break;
            case online_counts:
                onLineCounts(msg);
                break;
            case netstate:
                onLowQualityMsg(msg);
                break;
            default:
                break;
        }
    }

    /**
     * The count is read as a string and then parsed, so a numeric onlinecounts works too. A
     * missing field yields 0, which notifyMembercountChanged ignores.
     */
    private void onLineCounts(String msg) {
        int count = 0;
        try {
            JSONObject data = new JSONObject(msg);
            String onlinecounts = data.optString("onlinecounts", "0");
            count = Integer.parseInt(onlinecounts);
            notifyMembercountChanged(count);
            FileLoger.Log(TAG, "notify online_counts: " + msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only mtype "streamtalker" reaches listeners, as its message text. These messages skip the
     * uuid de-duplication and the caching hold that apply to stream messages.
     */
    private void onLowQualityMsg(String msg) {
        try {
            JSONObject data = new JSONObject(msg);
            String uuid = data.optString("uuid", "");
            String index = data.optString("index", "");
            FileLoger.Log(TAG, "lowquality msg recv: " + msg);
            String mtype = data.optString("mtype", "message");
            String unixtime = data.optString("unixtime");
            String content = data.optString("message", "");
            if (mtype.equals("streamtalker")) {
                notifyRecvListener("Stream", content);
            } else if (mtype.equals("netquality")) {
                //网络质量消息暂不处理
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fired by the delayed message queued in onDisconnect.
     */
    private void onLongDisconnect() {
        if (mLongDisconnectCallBack != null) {
            mLongDisconnectCallBack.onLongDisconnect("long disconnect that will cause to lose message!");
        }
        FileLoger.Log("error", "long disconnect that will cause to lose message!");
    }

    /**
     * Pong payloads arrive as objects through dealMainLoopMsg; only a Long is recorded as a
     * channel delay sample.
     */
    private void onPong(Object obj) {
        if (obj instanceof Long) {
            QualityStateManager.getInstance().addChannelDelayValue((Long) obj);
        }
    }

    /**
     * Dispatch for events whose first argument was neither a JSONObject nor a String, such as pong
     * values. connect_error is handled here as well as in dealMainLoopOnMsg because its argument
     * can take either form.
     */
    protected void dealMainLoopMsg(MsgTypeEnum mtype, Object obj) {
        switch (mtype) {
            case connect_error:
                onConnectError();
                break;
            case error:
                dealError(obj);
                break;
            case pong:
                onPong(obj);
                break;
            default:
                break;
        }
    }

    /**
     * Bound to the main looper whatever thread calls init, so socket events and callInMainLoop
     * work run on the main thread. If there is no main looper, the handler stays null and posted
     * work is dropped.
     */
    private void initMainHandler() {
        Looper looper = Looper.getMainLooper();
        if (looper == null) {
            return;
        }
        mMainHandler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // msg.what carries the MsgTypeEnum ordinal, so every posted message must be built
                // from an ordinal. A String payload goes to dealMainLoopOnMsg whatever the type. A
                // non-String payload is run as a Runnable for call_in_main and otherwise goes to
                // dealMainLoopMsg. Routing follows the runtime type of obj, not which
                // sendToMainLoop overload posted it.
                MsgTypeEnum mtype = MsgTypeEnum.values()[msg.what];
                if (msg.obj instanceof String) {
                    String message = (String) msg.obj;
                    dealMainLoopOnMsg(mtype, message);
                } else if (mtype == MsgTypeEnum.call_in_main) {
                    Runnable run = (Runnable) msg.obj;
                    run.run();
                } else {
                    dealMainLoopMsg(mtype, msg.obj);
                }
                // Returning false lets the Handler's own handleMessage run afterwards; it is not
                // overridden here.
                return false;
            }
        });
    }

    private void dealError(Object message) {
        FileLoger.Log("error", "channel error!");
    }

    /**
     * Returns false for an uuid already seen. Before the new uuid is recorded, entries whose time
     * differs from newTime by more than CACHE_TIME (180000, in unixtime units) are purged, so
     * duplicates are caught only within that window. An unparsable unixtime counts as 0.
     */
    private boolean addRecvCache(String uuid, String unixtime) {
        long newTime = 0;
        try {
            newTime = Long.parseLong(unixtime);
        } catch (NumberFormatException e) {
            newTime = 0;
        }
        // The repeat check comes before the purge, so a uuid still in the map is rejected even
        // when its time lies outside the window.
        if (mRecvMsgCacheDatas.containsKey(uuid)) {
            return false;
        }
        Iterator<Long> iterator = mRecvMsgCacheDatas.values().iterator();
        while (iterator.hasNext()) {
            long value = iterator.next();
            // Purging is relative to the incoming time in either direction. With newTime 200000,
            // an entry stored at 10000 differs by 190000 and is removed, while one at 30000
            // differs by 170000 and stays.
            if (Math.abs(newTime - value) > CACHE_TIME) {
                iterator.remove();
            }
        }
        mRecvMsgCacheDatas.put(uuid, newTime);
        mCurrentUUID = uuid;
        return true;
    }


    /**
     * Handles one stream message, whether it comes from the socket, from history or from the held
     * list. Only mtype "stream" and "class" reach listeners; a message without mtype defaults to
     * "message" and is dropped after the repeat check.
     */
    private void onStream(String msg) {
        try {
            JSONObject data = new JSONObject(msg);
            String uuid = data.optString("uuid", "");
            String index = data.optString("index", "");
            FileLoger.Log(TAG, "stream recv: " + msg);
            // During a cache request only messages flagged cache=1 pass. Others are held raw and
            // re-run later, which is why this check comes before the uuid bookkeeping.
            if (mIsCaching && !(data.has("cache") && data.optInt("cache") == 1)) {
                mRecvNotifyMsgCache.add(msg);
                return;
            }
            String mtype = data.optString("mtype", "message");
            String unixtime = data.optString("unixtime");
            String content = data.optString("message", "");
            // A message without a uuid skips de-duplication and is delivered every time it
            // arrives.
            if (!uuid.isEmpty()) {
                if (!addRecvCache(uuid, unixtime)) {
                    FileLoger.Log(TAG, "stream recv repeat: " + msg);
                    return;
                }
            }
            if (mtype.equals("stream")) {
                notifyRecvListener("Stream", content);
            } else if (mtype.equals("class")) {
                dealClassMsg(content, unixtime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void dealJoinRoomAck(String msg) {
        // An answer still on its way when the room was left (uninit) is dropped.
        if (!isInit) return;
        FileLoger.Log(TAG, "deal room ack:" + msg);
        MsgAckJoinRoom data = Json.get().toObject(msg, MsgAckJoinRoom.class);
        // A non-zero code is only logged: the flags stay unchanged and the join callback is not
        // called.
        if (data.getCode() != 0) {
            FileLoger.Log("error", "msg channel:deal room ack:ret code is not ok");
            return;
        }
        // This is checked before mIsJoined is set at the end, so the branch runs only on a
        // re-join. The cache request goes out first and raises mIsCaching, then the queued sends
        // are resent.
        if (mIsJoined) {
            sendGetCacheMsg();
            sendCacheMsg();
        }
        TimeUtils.updateTimeError(data.getData().getUnixtime());
        mIsInroom = true;
        notifyRecvListener("Stream", "{\"api\":\"connectstate\",\"type\":\"connect\"}");
        // On the first join only, the caller's callback hears success and history is requested.
        // mJoinCallBack must be non-null here, as joinRoom sets it.
        if (!mIsJoined) {
            MsgResultBase ret = new MsgResultBase();
            ret.setSuccess(true);
            mJoinCallBack.OnResponse(ret);
            sendGetHistoryMsg();
        }
        notifyMembercountChanged(data.getData().getOnlinecounts());
        mIsJoined = true;
        Logger.d("Channel:join msg: " + msg);
    }

    /**
     * A non-zero code leaves the flags set, so the room still counts as joined.
     */
    private void dealLeaveRoomAck(String msg) {
        FileLoger.Log(TAG, "leave room ack");
        MsgAckJoinRoom data = Json.get().toObject(msg, MsgAckJoinRoom.class);
        if (data.getCode() == 0) {
            mIsJoined = false;
            mIsInroom = false;
        }
    }

    /**
     * Only cmdtype "start" and "end" produce startclass and endclass messages, each carrying
     * roomId and the outer message's unixtime as strings. Other commands are ignored.
     */
    private void dealClassMsg(String content, String unixtime) {
        try {
            JSONObject data = new JSONObject(content);
            String roomId = data.optString("roomId", "");
            String cmdtype = data.optString("cmdtype", "");
            String msg = "";
            if (cmdtype.equals("start")) {
                msg = String.format("{\"api\":\"startclass\",\"room\":\"%s\"," +
                        "\"unixtime\":\"%s\"}", roomId, unixtime);
                notifyRecvListener("Stream", msg);
            } else if (cmdtype.equals("end")) {
                msg = String.format("{\"api\":\"endclass\",\"room\":\"%s\"," +
                        "\"unixtime\":\"%s\"}", roomId, unixtime);
                notifyRecvListener("Stream", msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isMe(String userid) {
        return mJoininfo.getUser().getUserId().equals(userid);
    }

    /**
     * The local user's own join, leave and offline events change no count. The teacher check is
     * separate, so it also runs for the local user when that id equals the teacher id.
     */
    private void dealMemberCountChanged(JSONObject data, String type) {
        String userid = data.optString("userid", "0");
        if (!isMe(userid)) {
            int count = data.optInt("onlinecounts", 0);
            notifyMembercountChanged(count);
        }
        if (userid.equals(mJoininfo.getClassInfo().getTeacherID())) {
            String format = "{\"api\":\"teacherstate\",\"type\":\"%s\"}";
            String msg = String.format(Locale.ENGLISH, format, type);
            notifyRecvListener("Stream", msg);
        }
    }

    /**
     * Counts of 0 or below are not reported; 12 becomes {"api":"onlinecount","count":12}.
     */
    private void notifyMembercountChanged(int count) {
        if (count > 0) {
            String text = String.format(Locale.ENGLISH, "{\"api\":\"onlinecount\",\"count\":%d}", count);
            notifyRecvListener("Stream", text);
        }
    }


    /**
     * Returns the value of the first comma-separated part starting with "roomId=". For
     * "type=1,roomId=42" it returns "42", and it returns "" when no part matches.
     */
    private String getRoomId(String room) {
        String[] splits = room.split(",");
        String roomId = "";
        for (String str : splits) {
            if (str.indexOf("roomId=") == 0) {
                roomId = str.substring(7);
                break;
            }
        }
        return roomId;
    }

    /**
     * Expects {"data":{"history_list":[...]}}. A missing data object does nothing, a missing list
     * throws and is caught, and each element is passed to onStream as a string.
     */
    private void dealHistoryMessage(String msg) {
        try {
            JSONObject data = new JSONObject(msg);
            JSONObject obj = data.optJSONObject("data");
            if (obj != null) {
                JSONArray array = obj.getJSONArray("history_list");
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    String json = array.optString(i);
                    onStream(json);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a new websocket-only socket and registers one EmitterListener per event, each
     * remembered in mRecvListener. It returns false only when the URL cannot be parsed.
     */
    private boolean onListenKeyMsg() {
        try {
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            mSocket = IO.socket(mUrl, options);
            EmitterListener l = new EmitterListener(MsgTypeEnum.connect);
            mRecvListener.put(MsgTypeEnum.connect, l);
            mSocket.on("connect", l);
            l = new EmitterListener(MsgTypeEnum.disconnect);
            mRecvListener.put(MsgTypeEnum.disconnect, l);
            mSocket.on("disconnect", l);
            l = new EmitterListener(MsgTypeEnum.connect_error);
            mRecvListener.put(MsgTypeEnum.connect_error, l);
            mSocket.on("connect_error", l);
            // A connect timeout shares the connect_error listener, so it counts against the same
            // attempt budget.
            mSocket.on("connect_timeout", l);
            l = new EmitterListener(MsgTypeEnum.error);
            mRecvListener.put(MsgTypeEnum.error, l);
            mSocket.on("error", l);
            l = new EmitterListener(MsgTypeEnum.pong);
            mRecvListener.put(MsgTypeEnum.pong, l);
            mSocket.on("pong", l);
            l = new EmitterListener(MsgTypeEnum.authenticate);
            mRecvListener.put(MsgTypeEnum.authenticate, l);
            // Server event names differ from the enum here: "authenticated" and "unauthenticated"
            // map to authenticate and authenticate_fail.
            mSocket.on("authenticated", l);
            l = new EmitterListener(MsgTypeEnum.authenticate_fail);
            mRecvListener.put(MsgTypeEnum.authenticate_fail, l);
            mSocket.on("unauthenticated", l);
            l = new EmitterListener(MsgTypeEnum.join_room);
            mRecvListener.put(MsgTypeEnum.join_room, l);
            mSocket.on("join_room", l);
            l = new EmitterListener(MsgTypeEnum.leave_room);
            mRecvListener.put(MsgTypeEnum.leave_room, l);
            mSocket.on("leave_room", l);
            l = new EmitterListener(MsgTypeEnum.offline);
            mRecvListener.put(MsgTypeEnum.offline, l);
            mSocket.on("offline", l);
            l = new EmitterListener(MsgTypeEnum.stream);
            mRecvListener.put(MsgTypeEnum.stream, l);
            mSocket.on("stream", l);
            l = new EmitterListener(MsgTypeEnum.netstate);
            mRecvListener.put(MsgTypeEnum.netstate, l);
            mSocket.on("netstate", l);
            l = new EmitterListener(MsgTypeEnum.online_counts);
            mRecvListener.put(MsgTypeEnum.online_counts, l);
            mSocket.on("online_counts", l);
            l = new EmitterListener(MsgTypeEnum.force_exit);
            mRecvListener.put(MsgTypeEnum.force_exit, l);
            mSocket.on("force_exit", l);
            return true;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes exactly the instances stored at registration, including the shared connect_error
     * listener under both of its names, then drops the socket and the map.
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
        mSocket.off("netstate", mRecvListener.get(MsgTypeEnum.netstate));
        mSocket.off("online_counts", mRecvListener.get(MsgTypeEnum.online_counts));
        mSocket.off("force_exit", mRecvListener.get(MsgTypeEnum.force_exit));
        mSocket = null;
        mRecvListener.clear();
    }

    /**
     * Runs on the socket library's thread and forwards only the first argument to the main looper,
     * tagged with the event type it was built for.
     */
    private class EmitterListener implements Emitter.Listener {

        private MsgTypeEnum mType;

        EmitterListener(MsgTypeEnum type) {
            super();
            mType = type;
        }

        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                // JSON objects are converted to text so they reach dealMainLoopOnMsg. Any other
                // first argument is posted as it is, and an event without arguments posts "".
                if (args[0] instanceof JSONObject) {
                    JSONObject obj = (JSONObject) args[0];
                    sendToMainLoop(mType, obj.toString());
                } else {
                    sendToMainLoop(mType, args[0]);
                }
            } else {
                sendToMainLoop(mType, "");
            }
        }
    }

    /**
     * Both overloads drop the event when the handler is null, which is before init or after
     * uninit.
     */
    private void sendToMainLoop(MsgTypeEnum mtype, String msg) {
        if (mMainHandler != null) {
            Message message = mMainHandler.obtainMessage(mtype.ordinal(), msg);
            mMainHandler.sendMessage(message);
        }
    }

    private void sendToMainLoop(MsgTypeEnum mtype, Object obj) {
        if (mMainHandler != null) {
            Message message = mMainHandler.obtainMessage(mtype.ordinal(), obj);
            mMainHandler.sendMessage(message);
        }
    }


    /**
     * Clears session state for uninit: flags, join callback, index and socket, and restores the
     * attempt budget to 5.
     */
    private void resetParas() {
        mRecvNotifyMsgCache.clear();
        mIsJoined = false;
        mIsInroom = false;
        mIsConnect = false;
        mJoinCallBack = null;
        mIndex = 0;
        mSocket = null;
        mConnectCount = 5;
    }

    /**
     * Empty names and null listeners are ignored; the list for a name is created on first use.
     */
    private void addRecvListener(String type, RecvListener listener) {
        if (TextUtils.isEmpty(type) || listener == null) return;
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
     * Removes the first entry identical to listener (compared by reference, not equals) and drops
     * the name once its list is empty.
     */
    private void removeRecvListener(String type, RecvListener listener) {
        if (TextUtils.isEmpty(type) || listener == null) return;
        if (mRecvListenerMap.containsKey(type)) {
            List<RecvListener> listeners = mRecvListenerMap.get(type);
            int len = listeners.size();
            for (int i = 0; i < len; i++) {
                if (listener == listeners.get(i)) {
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
     * Delivers synchronously on the calling thread, in registration order, and only while
     * initialized; null entries are skipped.
     */
    private void notifyRecvListener(String type, String message) {
        if (!isInit) return;
        if (mRecvListenerMap.containsKey(type)) {
            List<RecvListener> listeners = mRecvListenerMap.get(type);
            int len = listeners.size();

            for (int i = 0; i < len; i++) {
                if (listeners.get(i) != null) {
                    listeners.get(i).onReceive(message);
                }
            }
        }
    }

    /**
     * Empties every listener list and then the map.
     */
    private void resetRecvListener() {
        for (List<RecvListener> listeners : mRecvListenerMap.values()) {
            listeners.clear();
        }
        mRecvListenerMap.clear();
    }

    /**
     * Read by onLongDisconnect; when it is null, only the log line is written.
     */
    private LongDisconnectListener mLongDisconnectCallBack;

    public enum MsgChannelStatus {
        NONE,
        READY,
        ERROR,
        CONNECTING,
        RECONNECTING,
        CONNECTED,
        DISCONNECTED,
        AUTHENTICATING,
        AUTHENTICATED,
        AUTHENTICATE_FAIL,
        JOINING,
        JOINED,
        LEAVEED,
        GETING_HISTORY,
        GETED_HISTORY
    }

    /**
     * Ordinals double as Message.what on the main handler. Most constants match a socket event;
     * call_in_main and long_disconnect are used only for messages posted inside this class.
     */
    public enum MsgTypeEnum {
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
        online_counts,
        netstate
    }

    /**
     * Called with success once the server acks the message's uuid; this class produces no failure
     * result for it.
     */
    public interface SendListener {
        void OnResponse(MsgResultBase result);
    }

    /**
     * Gets success on the first successful join ack, or a failure when joinRoom cannot start or
     * connection attempts run out.
     */
    public interface JoinListener {
        void OnResponse(MsgResultBase result);
    }

    /**
     * Receives JSON text built by this class or forwarded from stream messages.
     */
    public interface RecvListener {
        void onReceive(String data);
    }

    public interface LongDisconnectListener {
        void onLongDisconnect(String msg);
    }
}
