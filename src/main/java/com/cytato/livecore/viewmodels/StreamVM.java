/*
 * Publishes class and media-stream events to observers. processCmdMsgs switches on the top-level
 * "api" string, converts the whole message through Json into the entity for that event and sets it
 * on a dedicated MediatorLiveData. Observers get the holders through the getters. Teacher state is
 * the one case kept as a plain string, and api values that match no branch are dropped. Because
 * LiveData setValue must run on the main thread, messages have to be dispatched here on that
 * thread.
 */
package com.cytato.livecore.viewmodels;

import android.app.Application;
import android.arch.lifecycle.MediatorLiveData;
import android.support.annotation.NonNull;

import com.cytato.livecore.entity.EndClass;
import com.cytato.livecore.entity.ForceExit;
import com.cytato.livecore.entity.Mute;
import com.cytato.livecore.entity.StartClass;
import com.cytato.liveclass.entity.StreamAdd;
import com.cytato.livecore.entity.StreamJoin;
import com.cytato.liveclass.entity.StreamRemove;
import com.cytato.livecore.entity.UpdateStreamDeviceStatus;
import com.cytato.livecore.entity.ZegoPublishStream;
import com.cytato.liveclass.utils.Json;

import org.json.JSONObject;

public class StreamVM extends BaseViewModel {

    /**
     * Shared by muteVideo and muteAudio messages, so observers can tell them apart only from the
     * Mute content, not from which holder fired.
     */
    private MediatorLiveData<Mute> muteLiveData = new MediatorLiveData<>();
    private MediatorLiveData<StreamAdd> streamAddLiveData = new MediatorLiveData<>();
    private MediatorLiveData<StreamRemove> streamRemoveLiveData = new MediatorLiveData<>();
    private MediatorLiveData<UpdateStreamDeviceStatus> updateStreamDeviceStatusLiveData = new MediatorLiveData<>();
    /**
     * Holds just the "type" field of teacherstate messages; optString gives an empty string when
     * that field is absent.
     */
    private MediatorLiveData<String> teacherStateLiveData = new MediatorLiveData<>();
    // 上课和下课
    private MediatorLiveData<StartClass> startClassLiveData = new MediatorLiveData<>();
    private MediatorLiveData<EndClass> endClassLiveData = new MediatorLiveData<>();
    // 被迫退出
    private MediatorLiveData<ForceExit> forceExitLiveData = new MediatorLiveData<>();
    private MediatorLiveData<StreamJoin> streamJoinLiveData = new MediatorLiveData<>();
    private MediatorLiveData<ZegoPublishStream> zegoPublishStreamLiveData = new MediatorLiveData<>();

    public StreamVM(@NonNull Application application) {
        super(application);
    }

    @Override
    public void processCmdMsgs(JSONObject cmd) {
        // Unlike DocListVM, both the dispatch key and the converted JSON sit at the top level of
        // cmd, so entity fields map to its outer keys.
        String cmdType = cmd.optString("api");
        if ("join".equals(cmdType)) {
            // A repeat message with the same api replaces the held value. Observers active at that
            // moment see each one; later observers see only the latest.
            StreamJoin streamJoin = Json.get().toObject(cmd.toString(), StreamJoin.class);
            streamJoinLiveData.setValue(streamJoin);
        } else if ("zego_publishStream".equals(cmdType)) {
            ZegoPublishStream zegoPublishStream = Json.get().toObject(cmd.toString(), ZegoPublishStream.class);
            zegoPublishStreamLiveData.setValue(zegoPublishStream);
        } else if ("addStream".equals(cmdType)) {
            StreamAdd streamAdd = Json.get().toObject(cmd.toString(), StreamAdd.class);
            streamAddLiveData.setValue(streamAdd);
        } else if ("removeStream".equals(cmdType)) {
            StreamRemove streamRemove = Json.get().toObject(cmd.toString(), StreamRemove.class);
            streamRemoveLiveData.setValue(streamRemove);
        } else if ("muteVideo".equals(cmdType) || "muteAudio".equals(cmdType)) {
            Mute mute = Json.get().toObject(cmd.toString(), Mute.class);
            muteLiveData.setValue(mute);
        } else if ("updateStreamDeviceStatus".equals(cmdType)) {
            UpdateStreamDeviceStatus updateStreamDeviceStatus = Json.get().toObject(cmd.toString(), UpdateStreamDeviceStatus.class);
            updateStreamDeviceStatusLiveData.setValue(updateStreamDeviceStatus);
        } else if ("teacherstate".equals(cmdType)) {
            // Only the "type" field is kept; the other fields of a teacherstate message are not
            // passed on.
            String type = cmd.optString("type");
            teacherStateLiveData.setValue(type);
        } else if ("startclass".equals(cmdType)) {
            StartClass startclass = Json.get().toObject(cmd.toString(), StartClass.class);
            startClassLiveData.setValue(startclass);
        } else if ("endclass".equals(cmdType)) {
            EndClass endClass = Json.get().toObject(cmd.toString(), EndClass.class);
            endClassLiveData.setValue(endClass);
        } else if ("forceexit".equals(cmdType)) {
            ForceExit forceExit = Json.get().toObject(cmd.toString(), ForceExit.class);
            forceExitLiveData.setValue(forceExit);
        }
    }

    public MediatorLiveData<Mute> getMuteLiveData() {
        return muteLiveData;
    }

    public MediatorLiveData<StreamAdd> getStreamAddLiveData() {
        return streamAddLiveData;
    }

    public MediatorLiveData<StreamRemove> getStreamRemoveLiveData() {
        return streamRemoveLiveData;
    }

    public MediatorLiveData<UpdateStreamDeviceStatus> getUpdateStreamDeviceStatusLiveData() {
        return updateStreamDeviceStatusLiveData;
    }

    public MediatorLiveData<String> getTeacherStateLiveData() {
        return teacherStateLiveData;
    }

    public MediatorLiveData<EndClass> getEndClassLiveData() {
        return endClassLiveData;
    }

    public MediatorLiveData<StartClass> getStartClassLiveData() {
        return startClassLiveData;
    }

    public MediatorLiveData<ForceExit> getForceExitLiveData() {
        return forceExitLiveData;
    }

    public MediatorLiveData<StreamJoin> getStreamJoinLiveData() {
        return streamJoinLiveData;
    }

    public MediatorLiveData<ZegoPublishStream> getZegoPublishStreamLiveData() {
        return zegoPublishStreamLiveData;
    }
}
