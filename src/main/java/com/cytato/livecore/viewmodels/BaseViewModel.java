package com.cytato.livecore.viewmodels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * A view model that takes the channel messages LiveRoomImpl routes to it.
 */
public abstract class BaseViewModel extends AndroidViewModel {

    public BaseViewModel(@NonNull Application application) {
        super(application);
    }

    public abstract void processCmdMsgs(JSONObject cmd);
}
