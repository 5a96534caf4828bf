/*
 * Routes user-state messages to one of two observable holders, chosen by the "cmd" inside the
 * nested "states" object. "authorize" and "sync" both build a UserState from the whole message,
 * and other values are ignored.
 */
package com.cytato.livecore.viewmodels;

import android.app.Application;
import android.arch.lifecycle.MediatorLiveData;
import android.support.annotation.NonNull;

import com.cytato.livecore.entity.UserState;
import com.cytato.liveclass.utils.Json;

import org.json.JSONObject;

public class UserStateVM extends BaseViewModel {

    private MediatorLiveData<UserState> authorizeLiveData = new MediatorLiveData<>();
    private MediatorLiveData<UserState> syncLiveData = new MediatorLiveData<>();

    public UserStateVM(@NonNull Application application) {
        super(application);
    }

    @Override
    public void processCmdMsgs(JSONObject cmd) {
        // cmd must contain a "states" object; when it is missing this is null and the next line
        // throws.
        JSONObject states = cmd.optJSONObject("states");
        String state = states.optString("cmd");

        if ("authorize".equals(state)) {
            // The full message is converted, not just "states".
            UserState userState = Json.get().toObject(cmd.toString(), UserState.class);
            authorizeLiveData.setValue(userState);
        } else if ("sync".equals(state)) {
            UserState userState = Json.get().toObject(cmd.toString(), UserState.class);
            syncLiveData.setValue(userState);
        }
    }

    public MediatorLiveData<UserState> getAuthorizeLiveData() {
        return authorizeLiveData;
    }

    public MediatorLiveData<UserState> getSyncLiveData() {
        return syncLiveData;
    }
}
