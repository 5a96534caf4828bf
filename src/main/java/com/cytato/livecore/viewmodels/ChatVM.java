/*
 * Holds the chat screen's observable state: login state, notice text, the unspeak flag and
 * outgoing chat messages, each in its own MediatorLiveData. Other code reaches them through the
 * getters. The setters swap the holder object itself, so observers attached to the old holder stop
 * receiving values. processCmdMsgs leaves all of them untouched.
 */
package com.cytato.livecore.viewmodels;

import android.app.Application;
import android.arch.lifecycle.MediatorLiveData;
import android.support.annotation.NonNull;

import org.json.JSONObject;

public class ChatVM extends BaseViewModel {

    private MediatorLiveData<Integer> loginStateLiveData = new MediatorLiveData<>();
    private MediatorLiveData<String> noticeLiveData = new MediatorLiveData<>();
    private MediatorLiveData<Boolean> unspeakStateLiveData = new MediatorLiveData<>();

    private MediatorLiveData<String> sendChatMsgLiveData = new MediatorLiveData<>();

    public ChatVM(@NonNull Application application) {
        super(application);
    }

    @Override
    public void processCmdMsgs(JSONObject cmd) {

    }

    public MediatorLiveData<Integer> getLoginStateLiveData() {
        return loginStateLiveData;
    }

    public MediatorLiveData<String> getNoticeLiveData() {
        return noticeLiveData;
    }

    public MediatorLiveData<Boolean> getUnspeakStateLiveData() {
        return unspeakStateLiveData;
    }

    /**
     * Replaces the holder rather than its value; observers must be re-attached to the new object.
     */
    public void setLoginStateLiveData(MediatorLiveData<Integer> loginStateLiveData) {
        this.loginStateLiveData = loginStateLiveData;
    }

    public void setNoticeLiveData(MediatorLiveData<String> noticeLiveData) {
        this.noticeLiveData = noticeLiveData;
    }

    public void setUnspeakStateLiveData(MediatorLiveData<Boolean> unspeakStateLiveData) {
        this.unspeakStateLiveData = unspeakStateLiveData;
    }

    public MediatorLiveData<String> getSendChatMsgLiveData() {
        return sendChatMsgLiveData;
    }

    public void setSendChatMsgLiveData(MediatorLiveData<String> sendChatMsgLiveData) {
        this.sendChatMsgLiveData = sendChatMsgLiveData;
    }
}
