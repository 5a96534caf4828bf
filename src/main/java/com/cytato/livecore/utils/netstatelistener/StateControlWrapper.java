/*
 * Tracks the device's connectivity as WIFI, DATA or OFF and reports changes through a callback.
 * init stores the context and callback, reads the current state without notifying, seeds the
 * snapshot used by getNetStateFore, then registers a receiver for connectivity broadcasts. Each
 * broadcast re-reads the active network and calls back only when the resulting state differs from
 * the stored one. uninit undoes init by unregistering the receiver and dropping the context and
 * callback.
 */
package com.cytato.livecore.utils.netstatelistener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class StateControlWrapper {

    /**
     * Latest state read by updateNetState; null until init runs.
     */
    PublicEnum.NetState netState;
    /**
     * State as of init or the previous getNetStateFore call.
     */
    PublicEnum.NetState netStateFore;

    private BroadcastReceiver myNetReceiver;

    private StateChangedNotify notifyBackToMain;

    private Context mContext;

    public StateControlWrapper(){}

    public void init(Context context,StateChangedNotify cbWhenStateChanged){

        // Set first because updateNetState fetches the connectivity service from it.
        mContext = context;

        this.notifyBackToMain = cbWhenStateChanged;
        //初始化网络状态
        this.updateNetState(false);
        // Seeded after the silent first read, so the first getNetStateFore returns the state at
        // init.
        this.netStateFore = netState;

        //网络状态监听
        startNetMonitor();
    }

    public void uninit(){

        // Clearing mContext below makes a second uninit skip this, so the receiver is unregistered
        // at most once.
        if (this.myNetReceiver != null && mContext != null){
            mContext.unregisterReceiver(myNetReceiver);
        }

        this.notifyBackToMain = null;
        mContext = null;
    }

    public PublicEnum.NetState getNetState(){
        return netState;
    }
    public PublicEnum.NetState getNetStateFore(){
        // Returns the older snapshot, then moves it up to the current state: starting on WIFI and
        // then losing the network gives WIFI on the first call and OFF on the next.
        PublicEnum.NetState ret = this.netStateFore;
        this.netStateFore = this.netState;
        return ret;
    }

    private static final String TAG = StateControlWrapper.class.getSimpleName();

    private void startNetMonitor() {
        //网络状态监听
        this.myNetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    updateNetState(true);
                }
            }
        };

        //注册网络状态监听
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(this.myNetReceiver, filter);
    }


    private void updateNetState(boolean needToNotify){
        ConnectivityManager connectMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
        // A callback needs needToNotify, a changed state and a set callback. Ethernet maps to
        // WIFI, and other connection types leave netState unchanged with no callback.
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {

            String name = mNetworkInfo.getTypeName();

            if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (this.netState != PublicEnum.NetState.WIFI && needToNotify && this.notifyBackToMain != null) {
                    this.notifyBackToMain.netStateChanged(PublicEnum.NetState.WIFI);
                }
                netState = PublicEnum.NetState.WIFI;
            } else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET){
                Log.d("special", "net state is TYPE_ETHERNET");
                if (this.netState != PublicEnum.NetState.WIFI && needToNotify && this.notifyBackToMain != null) {
                    this.notifyBackToMain.netStateChanged(PublicEnum.NetState.WIFI);
                }
                netState = PublicEnum.NetState.WIFI;
            }else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (this.netState != PublicEnum.NetState.DATA && needToNotify && this.notifyBackToMain != null) {
                    this.notifyBackToMain.netStateChanged(PublicEnum.NetState.DATA);
                }
                netState = PublicEnum.NetState.DATA;

            }
        } else {
            if (this.netState != PublicEnum.NetState.OFF && needToNotify && this.notifyBackToMain != null) {
                this.notifyBackToMain.netStateChanged(PublicEnum.NetState.OFF);
            }
            netState = PublicEnum.NetState.OFF;
        }
    }

}
