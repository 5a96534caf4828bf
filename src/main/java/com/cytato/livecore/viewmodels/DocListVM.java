/*
 * Turns document commands into typed entities and publishes each on its own MediatorLiveData.
 * processCmdMsgs reads the nested "command" object and picks the entity class from its "cmd"
 * string. It converts that nested object through Json and sets the result on the matching holder,
 * where observers fetched through the getters receive it. Unknown cmd strings are ignored.
 */
package com.cytato.livecore.viewmodels;

import android.app.Application;
import android.arch.lifecycle.MediatorLiveData;
import android.support.annotation.NonNull;

import com.cytato.livecore.entity.DocCmd;
import com.cytato.livecore.entity.GotoDocPageCmd;
import com.cytato.livecore.entity.OnlineDocCmdClose;
import com.cytato.livecore.entity.OnlineDocGeometry;
import com.cytato.livecore.entity.ScrollPageMsg;
import com.cytato.livecore.entity.UpdateAVDocControl;
import com.cytato.liveclass.utils.Json;

import org.json.JSONObject;

public class DocListVM extends BaseViewModel {

    /**
     * LiveData keeps only its latest value, so if two commands of one kind are set while no
     * observer is active, a later observer receives only the second one.
     */
    private MediatorLiveData<DocCmd> docCmdLiveData = new MediatorLiveData<>();
    private MediatorLiveData<GotoDocPageCmd> goToDocPagedLiveData =
            new MediatorLiveData<>();
    private MediatorLiveData<OnlineDocGeometry>
            onlineDocGeometryLiveData = new MediatorLiveData<>();

    private MediatorLiveData<OnlineDocCmdClose>
            docCmdCloseLiveData = new MediatorLiveData<>();

    private MediatorLiveData<UpdateAVDocControl>
            updateAVDocControlLiveData = new MediatorLiveData<>();

    private MediatorLiveData<ScrollPageMsg>
            scrollPageMsgLiveData = new MediatorLiveData<>();

    public DocListVM(@NonNull Application application) {
        super(application);
    }

    @Override
    public void processCmdMsgs(JSONObject cmd) {

        // cmd must carry a "command" object; when it is absent this is null and the next line
        // throws.
        JSONObject commandCmd = cmd.optJSONObject("command");

        // When "cmd" is missing, optString gives a value that matches none of the branches below.
        String cmdType = commandCmd.optString("cmd");

        if ("openDoc".equals(cmdType)) {
            // Only the nested object is converted, not the outer cmd, so entity fields map to keys
            // inside "command". setValue must be called on the main thread.
            DocCmd docCmd = Json.get().toObject(commandCmd.toString(), DocCmd.class);
            docCmdLiveData.setValue(docCmd);
        } else if ("gotoDocPage".equals(cmdType)) {
            GotoDocPageCmd docPageCmd = Json.get().toObject(commandCmd.toString(),
                    GotoDocPageCmd.class);
            goToDocPagedLiveData.setValue(docPageCmd);
        } else if ("updateDocGeometry".equals(cmdType)) {
            OnlineDocGeometry geometryCmd =
                    Json.get().toObject(commandCmd.toString(),
                    OnlineDocGeometry.class);
            onlineDocGeometryLiveData.setValue(geometryCmd);
        } else if ("removeDoc".equals(cmdType)) {
            OnlineDocCmdClose docCmd =
                    Json.get().toObject(commandCmd.toString(), OnlineDocCmdClose.class);
            docCmdCloseLiveData.setValue(docCmd);
        } else if ("updateAVDocControl".equals(cmdType)) {
            UpdateAVDocControl avControl = Json.get().toObject(commandCmd.toString(),
                    UpdateAVDocControl.class);
            updateAVDocControlLiveData.setValue(avControl);
        } else if ("scrollPage".equals(cmdType)) {
            ScrollPageMsg scrollPage =
                    Json.get().toObject(commandCmd.toString(), ScrollPageMsg.class);
            scrollPageMsgLiveData.setValue(scrollPage);
        }

    }

    public MediatorLiveData<DocCmd> getDocCmdLiveData() {
        return docCmdLiveData;
    }

    public MediatorLiveData<GotoDocPageCmd> getGoToDocPagedLiveData() {
        return goToDocPagedLiveData;
    }

    public MediatorLiveData<OnlineDocGeometry> getOnlineDocGeometryLiveData() {
        return onlineDocGeometryLiveData;
    }

    public MediatorLiveData<OnlineDocCmdClose> getDocCmdCloseLiveData() {
        return docCmdCloseLiveData;
    }

    public MediatorLiveData<UpdateAVDocControl> getUpdateAVDocControlLiveData() {
        return updateAVDocControlLiveData;
    }

    public MediatorLiveData<ScrollPageMsg> getScrollPageMsgLiveData() {
        return scrollPageMsgLiveData;
    }
}
