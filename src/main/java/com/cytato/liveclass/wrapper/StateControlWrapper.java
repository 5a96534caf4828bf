/*
 * Tracks the device's network type and applies live-class server messages to the shared class and
 * room state, reporting changes to a StateChangedNotify listener. init must come first: it stores
 * the context and listener, reads the current network state without notifying, and registers a
 * connectivity receiver that re-reads the state and notifies on each later change. processMessages
 * routes each message by api name to a handler that parses the JSON body, updates state held by
 * LiveClassManager, calls the listener and reports to ReportManager. uninit unregisters the
 * receiver and drops the listener, after which handlers return early or skip their callbacks.
 */
package com.cytato.liveclass.wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.orhanobut.logger.Logger;
import com.cytato.liveclass.entity.PublicEnum;
import com.cytato.liveclass.interfaces.notify.StateChangedNotify;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.utils.DevicesUtils;
import com.cytato.liveclass.utils.FileLoger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StateControlWrapper {

    private Context mContext;
    private final String TAG = "StateControlWrapper";

    /**
     * 网络状态
     */
    PublicEnum.NetState netState, netStateFore;

    private StateChangedNotify notifyBackToMain;

    private BroadcastReceiver myNetReceiver;
    /**
     * Reads the network state with isNotify false so no callback fires during setup, then sets
     * netStateFore to that state so the first getNetStateFore call reports no change.
     */
    public void init(Context context, StateChangedNotify stateChangedNotify){
        mContext = context;
        this.notifyBackToMain = stateChangedNotify;

        updateNetState(false);
        netStateFore = netState;

        startNetMonitor();
    }

    /**
     * The receiver is unregistered only while mContext is set; since mContext is cleared here, a
     * second call skips unregistering.
     */
    public void uninit(){
        if(myNetReceiver != null && mContext != null) {
            mContext.unregisterReceiver(myNetReceiver);
        }
        notifyBackToMain = null;
        mContext = null;
    }

    /**
     * 处理所有消息
     */
    public void processMessages(String api, String msg){

        // An api name that matches none of these four, including null, is ignored.
        if("onlinecount".equals(api)){
            dealOnlineCountMsg(msg);
        }else if("teacherstate".equals(api)){
            dealTeacherStateChangedMsg(msg);
        }else if("startclass".equals(api)){
            dealStartClassCmd(msg);
        }else if("endclass".equals(api)){
            dealEndClassCmd(msg);
        }
    }

    /**
     * 获取当前网络状态
     */
    public PublicEnum.NetState getNetState(){
        return netState;
    }

    /**
     * 获取前一个网络状态
     */
    public PublicEnum.NetState getNetStateFore(){
        // Reading the previous state also resets it, so two calls with no network change in
        // between return first the old state and then the current one.
        PublicEnum.NetState previousState = netStateFore;
        netStateFore = netState;
        return previousState;
    }

    private void startNetMonitor(){
        myNetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only connectivity broadcasts trigger a re-read, and they always notify the
                // listener of a changed state.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                    updateNetState(true);
                }
            }
        };

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(myNetReceiver, mFilter);
    }

    private void updateNetState(boolean isNotify){
        // The state before this change, for the listeners notified below.
        netStateFore = netState;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // A null or unavailable active network counts as OFF.
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
            String name = mNetworkInfo.getTypeName();

            if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                //wifi
                if(netState != PublicEnum.NetState.WIFI && isNotify && notifyBackToMain != null) {
                    notifyBackToMain.netStateChanged(PublicEnum.NetState.WIFI);
                }
                netState = PublicEnum.NetState.WIFI;
            } else if(mNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                FileLoger.Log("special", "net state is TYPE_ETHERNET");
                if(netState != PublicEnum.NetState.WIFI && isNotify && notifyBackToMain != null) {
                    notifyBackToMain.netStateChanged(PublicEnum.NetState.WIFI);
                }
                netState = PublicEnum.NetState.WIFI;
            }else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if(netState != PublicEnum.NetState.DATA && isNotify && notifyBackToMain != null) {
                    notifyBackToMain.netStateChanged(PublicEnum.NetState.DATA);
                }
                // A network of any other type leaves netState as it was, though it is still
                // written to the room status below.
                netState = PublicEnum.NetState.DATA;
            }
        } else {
            //no network
            if(netState != PublicEnum.NetState.OFF && isNotify && notifyBackToMain != null) {
                notifyBackToMain.netStateChanged(PublicEnum.NetState.OFF);
            }
            netState = PublicEnum.NetState.OFF;
        }
        // Runs on every call, including the initial one from init, so the room status always
        // mirrors the latest netState.
        LiveClassManager.getInstance().getRoomStatus().setNetState(netState);
        Logger.d("Network status change"+netState+"----"+ DevicesUtils.isConnected(mContext));
    }

    private void dealStartClassCmd(String msg){
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String roomId = jsonObject.optString("room");
            // optString gives an empty string when "room" is missing, so such a message fails this
            // check; it also returns early once uninit has cleared the listener.
            if(!LiveClassManager.getInstance().getClassInfo().getClassInfo().getClassID().equals(roomId) ||
            notifyBackToMain == null){
                FileLoger.Log("error", TAG+":dealStartClassCmd roomid is not right:"+msg);
                return;
            }

            String unixtime = jsonObject.optString("unixtime");
            ClassStatus state = LiveClassManager.getInstance().getClassInfo().getClassInfo().getClassState();
            // Only a class in the prepare state moves to ongoing, so a repeated start message does
            // not fire classStateChanged again, while classStart below still fires each time.
            if(state == ClassStatus.CLASS_PREPARE){
                LiveClassManager.getInstance().getClassInfo().getClassInfo().setClassState(ClassStatus.CLASS_ONGOING);
                notifyBackToMain.classStateChanged(ClassStatus.CLASS_ONGOING);
            }

            notifyBackToMain.classStart(unixtime);

            ReportManager.reportRecvPrimaryMessage("startclass",
                    roomId,
                    String.format(Locale.ENGLISH, "status-%d", state.ordinal()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dealEndClassCmd(String msg){
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String roomId = jsonObject.optString("room");
            if(!LiveClassManager.getInstance().getClassInfo().getClassInfo().getClassID().equals(roomId) ||
                    notifyBackToMain == null){
                FileLoger.Log("error", TAG+":dealEndClassCmd roomid is not right:"+msg);
                return;
            }

            String unixtime = jsonObject.optString("unixtime");
            ClassStatus state = LiveClassManager.getInstance().getClassInfo().getClassInfo().getClassState();
            // Only an ongoing class becomes over; an end received in any other state still calls
            // classEnd but leaves the class state unchanged.
            if(state == ClassStatus.CLASS_ONGOING){
                LiveClassManager.getInstance().getClassInfo().getClassInfo().setClassState(ClassStatus.CLASS_OVER);
                notifyBackToMain.classStateChanged(ClassStatus.CLASS_OVER);
            }

            notifyBackToMain.classEnd(unixtime);

            ReportManager.reportRecvPrimaryMessage("endclass",
                    roomId,
                    String.format(Locale.ENGLISH, "status-%d", state.ordinal()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dealOnlineCountMsg(String msg){
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // A missing or non-numeric count is passed on as 0.
            int count = jsonObject.optInt("count", 0);
            if(notifyBackToMain != null){
                notifyBackToMain.onlineCountChanged(count);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dealTeacherStateChangedMsg(String msg){
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String type = jsonObject.optString("type");
            if(notifyBackToMain == null){
                return;
            }
            // The listener is called only when the teacher's online flag actually flips, so
            // duplicate join or leave messages are absorbed here but still reported below.
            boolean current = LiveClassManager.getInstance().getRoomStatus().isTeacherOnline();
            if("join".equals(type)){
                if(!current) {
                    LiveClassManager.getInstance().getRoomStatus().setTeacherOnline(true);
                    notifyBackToMain.teacherLogStateChanged(true);
                }
                ReportManager.reportRecvPrimaryMessage("join", "", "teacher");
            }else if("leave".equals(type) || "offline".equals(type)){
                if(current) {
                    LiveClassManager.getInstance().getRoomStatus().setTeacherOnline(false);
                    notifyBackToMain.teacherLogStateChanged(false);
                }
                ReportManager.reportRecvPrimaryMessage("leave", "", "teacher");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
