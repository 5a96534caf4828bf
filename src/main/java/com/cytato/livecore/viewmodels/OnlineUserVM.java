/*
 * Joins the command dispatch shared by the view models, but its handler only reads the "api" field
 * and publishes nothing.
 */
package com.cytato.livecore.viewmodels;

import android.app.Application;
import android.support.annotation.NonNull;

import org.json.JSONObject;

public class OnlineUserVM extends BaseViewModel {

    public OnlineUserVM(@NonNull Application application) {
        super(application);
    }

    @Override
    public void processCmdMsgs(JSONObject cmd) {
        cmd.optString("api");
    }
}
