/*
 * Loads the data a student needs to enter a live room, then joins the message channel.
 * requestRoomData chains four HTTP calls on IO threads: user configuration, whose business server
 * URL addresses the room configuration request, then the award lookup, then the chat
 * configuration. Room configuration and award are stored on the room's context as each arrives.
 * joinRoom subscribes, stores the chat configuration and then calls msgJoinRoom, which reads that
 * configuration to set up the channel. The optional launch listener gets success after a
 * successful channel join, error -1 when loading fails and error -2 when the join is refused.
 */
package com.cytato.livecore.serice;

import com.orhanobut.logger.Logger;
import com.cytato.livecore.api.APIService;
import com.cytato.livecore.context.LiveRoom;
import com.cytato.livecore.context.LiveRoomImpl;
import com.cytato.livecore.context.WCRError;
import com.cytato.livecore.entity.Award;
import com.cytato.livecore.entity.ChatConfig;
import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.liveclass.entity.RoomLevelConfigInfo;
import com.cytato.livecore.entity.UserLevelConfigInfo;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.livecore.listener.WCRLaunchListener;
import com.cytato.livecore.manager.MsgChannelManager;
import com.cytato.livecore.manager.MsgSendManager;
import com.cytato.livecore.request.RequestParam;
import com.cytato.livecore.utils.ApiUtils;
import com.cytato.livecore.utils.RetryWhen;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class JoinRoomService {

    /**
     * 加载房间数据
     */
    public Observable<ChatConfig> requestRoomData(final LiveRoom liveRoom) {
        // Read once and captured by every later step, so all four requests use the same class and
        // user ids.
        final WCRClassJoinInfo joinRoomInfo = liveRoom.getWcrsdkContext().getJoinRoomInfo();
        final APIService apiService = ApiUtils.getAPIService();
        return apiService.requestUserConfigure(RequestParam.getUserInfoParam(joinRoomInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<UserLevelConfigInfo, ObservableSource<RoomLevelConfigInfo>>() {
                    @Override
                    public ObservableSource<RoomLevelConfigInfo> apply(UserLevelConfigInfo userLevelConfigInfo) throws Exception {
                        // The room configuration address comes from the first response, so this
                        // request can only start after it returns.
                        String domain = userLevelConfigInfo.getData().getBusinessServerUrl() + "/service/ini/class";
                        return apiService.requestRoomLevelConfigInfo(domain, RequestParam.getRoomInfoParam(joinRoomInfo));
                    }
                }).flatMap(new Function<RoomLevelConfigInfo, ObservableSource<Award>>() {
                    @Override
                    public ObservableSource<Award> apply(RoomLevelConfigInfo roomLevelConfigInfo) throws Exception {
                        // Stored before the award request, so the context keeps the room
                        // configuration even if a later step fails.
                        liveRoom.getWcrsdkContext().setRoomLevelConfigInfo(roomLevelConfigInfo);
                        return apiService.requestAward(joinRoomInfo.getClassInfo().getClassID(), joinRoomInfo.getUser().getUserId());
                    }
                }).flatMap(new Function<Award, ObservableSource<ChatConfig>>() {
                    @Override
                    public ObservableSource<ChatConfig> apply(Award award) throws Exception {
                        liveRoom.getWcrsdkContext().setAward(award);
                        return apiService.requestChart(RequestParam.getChatParam(joinRoomInfo));
                    }
                }).retryWhen(new RetryWhen())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void joinRoom(final LiveRoomImpl liveRoom, final WCRLaunchListener launchListener) {
        requestRoomData(liveRoom).subscribe(new Observer<ChatConfig>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ChatConfig chatConfig) {
                // Must be set before msgJoinRoom, which initialises the channel from getChatConfig
                // on the context.
                liveRoom.getWcrsdkContext().setChatConfig(chatConfig);
                msgJoinRoom(liveRoom, launchListener);
            }

            @Override
            public void onError(Throwable e) {
                // Code -1 marks a failure anywhere in the four loading requests, carrying the
                // throwable's message.
                if (launchListener != null) launchListener.onLaunchError(new WCRError(-1, e.getMessage()));
            }

            @Override
            public void onComplete() {

            }
        });
    }


    private void msgJoinRoom(final LiveRoomImpl liveRoom, final WCRLaunchListener launchListener) {
        final WCRClassJoinInfo joinRoomInfo = liveRoom.getWcrsdkContext().getJoinRoomInfo();
        // The channel is initialised and the room registered for "Stream" messages before the join
        // request is sent.
        MsgChannelManager.getInstance().init(liveRoom.getWcrsdkContext().getChatConfig().getData());
        MsgChannelManager.getInstance().registeMsgListener("Stream", liveRoom);
        MsgChannelManager.getInstance().joinRoom(joinRoomInfo, new MsgChannelManager.JoinListener() {
            @Override
            public void OnResponse(MsgResultBase resultBase) {
                // Only a successful join reports launch success and then notifies the teacher.
                // Other results report a launch error.
                if (resultBase.isSuccess()) {
                    Logger.d("msgJoinRoom-->" + resultBase);
                    if (launchListener != null) launchListener.onLaunchSuccess();
                    // The teacher is told about the join only after the listener has been told of
                    // success.
                    MsgSendManager.getInstance().sendJoinToTeacher(joinRoomInfo);
                } else if (launchListener != null) {
                    launchListener.onLaunchError(new WCRError(-2, resultBase.getErrorMsg()));
                }
            }
        });
    }
}
