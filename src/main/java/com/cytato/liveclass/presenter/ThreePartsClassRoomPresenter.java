/*
 * Runs one live classroom screen: it fetches the room's cloud config, and only a successful result
 * with at least one pull URL starts the video/call wrapper, chat, quiz, state, message channel and
 * image viewer. Commands arriving on the "Stream" message channel are routed by their JSON "api"
 * field, queued while the activity is paused, and replayed from onStart. An addStream fills each
 * pull URL template with the stream id, then creates or refreshes the main player. The player's
 * status and event callbacks drive the loading UI, line selection and buffering reports. Stream
 * ids held by the call wrapper decide when playback restarts and are cleared on removeStream and
 * on the teacher's join. A call starts from an authorizeStream prompt, is kept alive by ping
 * heartbeats with a timeout task, and ends by hang-up, teacher command, timeout or network loss.
 */
package com.cytato.liveclass.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.orhanobut.logger.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cytato.liveclass.R;
import com.cytato.liveclass.contract.ThreePartsClassRoomInterface;
import com.cytato.liveclass.entity.AuthorizeStreamCmdMsg;
import com.cytato.liveclass.entity.EnableTalkMsg;
import com.cytato.liveclass.entity.OnlineDocMsgNew;
import com.cytato.liveclass.entity.PingStreamTalkerMsg;
import com.cytato.liveclass.entity.PublicEnum;
import com.cytato.liveclass.entity.RoomLevelConfigInfo;
import com.cytato.liveclass.entity.StreamAdd;
import com.cytato.liveclass.entity.StreamJoin;
import com.cytato.liveclass.entity.UpdateStreamStatusCmdMsg;
import com.cytato.liveclass.entity.UploadLogFileInfo;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.interfaces.external.CommonClassRoom;
import com.cytato.liveclass.interfaces.notify.CloudConfigManagerNotify;
import com.cytato.liveclass.interfaces.notify.StateChangedNotify;
import com.cytato.liveclass.interfaces.webview.ChatPageNotifyIterface;
import com.cytato.liveclass.interfaces.webview.QuestionNotifyInterface;
import com.cytato.liveclass.manager.CloudConfigManager;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.MsgChannelManager;
import com.cytato.liveclass.manager.QualityStateManager;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.manager.RequestManager;
import com.cytato.liveclass.ui.activity.ThreePartsClassRoomActivity;
import com.cytato.liveclass.ui.dialog.PopOkCancelFragmentDialog;
import com.cytato.liveclass.ui.dialog.PopTipFragmentDialog;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.Json;
import com.cytato.liveclass.utils.ToastUtils;
import com.cytato.liveclass.utils.UrlConfig;
import com.cytato.liveclass.widget.ImageWatcher;
import com.cytato.liveclass.wrapper.AuthorizeVideoCallWrapper;
import com.cytato.liveclass.wrapper.ChatViewWrapper;
import com.cytato.liveclass.wrapper.MsgChannelWrapper;
import com.cytato.liveclass.wrapper.QuestionViewWrapper;
import com.cytato.liveclass.wrapper.StateControlWrapper;
import com.cytato.weiduan.listener.TALLivePlayerListener;
import com.cytato.weiduan.player.ITALLivePlayer;
import com.cytato.weiduan.player.LineInfo;
import com.cytato.weiduan.player.MediaFactory;
import com.cytato.weiduan.player.TALPlayerStaticsModel;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 默认播放ppt,老师推流以后，如果同意弹窗连麦。
 */

public class ThreePartsClassRoomPresenter implements ThreePartsClassRoomInterface.PresenterInterface, TALLivePlayerListener {

    private static final String TAG = "presenter";
    /**
     * Held softly, so every use goes through get(), which can return null; most entry points check
     * it and stop early.
     */
    private final SoftReference<ThreePartsClassRoomActivity> mActivity;
    private ThreePartsClassRoomInterface.ViewInterface mView;
    private MsgChannelWrapper msgWrapper;
    private StateControlWrapper stateWrapper;
    private ChatViewWrapper chatWrapper;
    private QuestionViewWrapper questionWrapper;
    /**
     * Null until the first addStream builds it, which is why removeStream, repushStream, onStop,
     * onStart and release check it before use.
     */
    private ITALLivePlayer mScreenTMPlayer;//主屏
    private AuthorizeVideoCallWrapper mAuthorizeWrapper;
    /**
     * Set only when the cloud config succeeds; each entry's URL is a template whose "{sid}" is
     * filled with the main stream id on every addStream.
     */
    private List<RoomLevelConfigInfo.Data.NewPullListBean> newPullList;//拉流列表(接口)

    /**
     * Raw command strings received while the activity is paused; processCachedCmdMsg replays them
     * from onStart and then empties the list.
     */
    private ArrayList<String> cachedCmdMsgs = new ArrayList<>();

    /**
     * Registered on the "Stream" channel once, in initMsgChannel, and unregistered in release.
     */
    private MsgChannelManager.RecvListener mStreamListener;
    private ImageWatcher vImageWatcher;
    /**
     * Holds the most recent call-request dialog; enableTalk off, streamType 0 and onStart dismiss
     * it while it is visible.
     */
    private PopOkCancelFragmentDialog dialogRequestLianMai;

    /**
     * Call heartbeat watchdog; each ping addressed to this user stops the old one and starts a new
     * one, so the timeout counts from the latest ping.
     */
    private CheckIfTeacherOnlineTask mCheckIfTeacherOnlineTask;
    /**
     * Raw template URLs in config order, handed to the view as the selectable lines; index i here
     * lines up with index i in linesList.
     */
    private List<String> linesListCDN = new ArrayList<>();
    /**
     * Resolved lines for the main player, rebuilt from newPullList on each addStream.
     */
    private List<LineInfo> linesList = new ArrayList<>();
    /**
     * Index into linesList, set by switchLine and updateVideoLineInfoUi and read when reporting an
     * automatic line change.
     */
    private int currentLineIndex = 0;
    /**
     * Set when the call prompt is shown; the user's answer reports now minus this as the response
     * time.
     */
    private long teacherRequestLianMainTime;
    private long startbufferingTime;
    private int mAutoChangeLineCount = 0;
    /**
     * True from a StartBuffering status seen while playing until the next StopBuffering; it gates
     * both the delayed loading indicator and the buffer-duration report.
     */
    private boolean isStartBuffer = false;
    /**
     * Follows the player's Started and Stopped statuses, so buffering is only reported between
     * them.
     */
    private boolean isPlaying = false;
    /**
     * Set when an addStream actually started playback and cleared by removeStream; onStart
     * restarts the player only while it is set.
     */
    private boolean isAddStreamAndPlaying = false;
    private StateChangedNotify stateNotifyListener;

    /**
     * Construction starts the config request at once; every other module waits for that callback,
     * so presenter calls made before it may find null wrappers.
     */
    public ThreePartsClassRoomPresenter(ThreePartsClassRoomInterface.ViewInterface viewInterface,
                                        ThreePartsClassRoomActivity activity) {
        this.mView = viewInterface;
        this.mActivity = new SoftReference<>(activity);
        initCloudConfigManagerNotify();
    }

    private void initCloudConfigManagerNotify() {
        // Both outcomes close the loading dialog first; only a non-empty pull list goes on to
        // build the room.
        CloudConfigManagerNotify cloudConfigManagerNotify = new CloudConfigManagerNotify() {
            @Override
            public void onGetConfigResult(boolean result, String resultMsg) {
                mView.stopLoadingProcessDlg();
                if (result) {
                    newPullList = CloudConfigManager.getInstance().getRoomLevelConfig()
                            .getData().getNew_pull_list();
                    int size = newPullList.size();
                    // With no pull URLs the method returns before initModules, so no message
                    // channel, chat or player is set up from here.
                    if (size == 0) {
                        FileLoger.Log(TAG, "get cloud config cdn list size 0");
                        return;
                    }

                    // URLs are appended in config order so the view's line positions match the
                    // indexes used when addStream builds linesList.
                    for (int i = 0; i < size; i++) {
                        linesListCDN.add(newPullList.get(i).getUrl());
                        FileLoger.Log(TAG, "cdNS:" + newPullList.get(i).getUrl());
                    }
                    initModules();
                    mView.setVideoLinesInfo(linesListCDN);
                    requestUploadLogFileInfo();
                    FileLoger.Log(TAG, "get cloud config success");
                } else {
                    // Failure shows the config error to the user and reports error code "5" and
                    // join result 1004 for this user, class and institution.
                    mView.showConfigInfoFail();
                    FileLoger.Log("error", "get cloud config failed" + resultMsg);
                    ReportManager.reportError("common", "5", resultMsg, "", "");
                    WCRClassJoinInfo joinRoomInfo = LiveClassManager.getInstance().getClassInfo();
                    ReportManager.reportJoinRoomRet(joinRoomInfo.getUser().getUserId(), joinRoomInfo.getClassInfo().getClassID(), joinRoomInfo.getClassInfo().getInstitutionID(), 1004, "get cloud address failed");
                }
            }
        };

        //房间等级配置（回放/性能/自动连麦）
        WCRClassJoinInfo joinRoomInfo = LiveClassManager.getInstance().getClassInfo();
        // Without join info no config request is made, the callback never runs and nothing is
        // initialized; only error code "4" is reported.
        if (joinRoomInfo != null) {
            String realClassID = joinRoomInfo.getClassInfo().getRealClassID();
            CloudConfigManager.getInstance().getCloundConfig(realClassID, cloudConfigManagerNotify);
        } else {
            ReportManager.reportError("common", "4", "joininfo is null", "", "");
        }
    }

    /**
     * 请求上传日志文件路径
     */
    private void requestUploadLogFileInfo() {
        // Asks the server where log files go, sending the user id as both uid and guid with class
        // type "1000"; a response is stored in LiveClassManager, a failure is only logged.
        WCRClassJoinInfo joinRoomInfo = LiveClassManager.getInstance().getClassInfo();
        Map<String, String> param = new HashMap<>();
        param.put("uid", joinRoomInfo.getUser().getUserId());
        param.put("classtype", "1000");
        param.put("guid", joinRoomInfo.getUser().getUserId());
        param.put("instid", joinRoomInfo.getClassInfo().getInstitutionID());
        param.put("lesson_id", joinRoomInfo.getClassInfo().getRealClassID());

        RequestManager.executeRequest(Request.Method.POST, UrlConfig.FC_UPLOAD_LOG_FILE,
                UploadLogFileInfo.class, param, new Response.Listener<UploadLogFileInfo>() {
                    @Override
                    public void onResponse(UploadLogFileInfo response) {
                        LiveClassManager.getInstance().setUploadLogFileInfo(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "onResponse: UPLOAD FILE PATH GET FAILURE " + error.getMessage());
                    }
                }, this);
    }

    private void initModules() {
        // Builds every module in a set order: the call wrapper, chat, quiz and state wrappers
        // exist before initMsgChannel registers the stream listener, because processCmdMsgs
        // dispatches straight into them.
        final WCRClassJoinInfo joinRoomInfo = LiveClassManager.getInstance().getClassInfo();
        final ThreePartsClassRoomActivity activity = mActivity.get();
        // A missing join info or a collected activity stops initialization with a log line and
        // nothing else.
        if (null == joinRoomInfo) {
            FileLoger.Log(TAG, "initModules:joinRoomInfo is null");
            return;
        }
        if (null == activity) {
            FileLoger.Log(TAG, "initModules:joinRoomInfo is null");
            return;
        }
        initVideoMedia(joinRoomInfo);
        initChatPage(activity);
        initQuestionModule(activity);
        QualityStateManager.getInstance().init();
        initStateWrapper();
        initMsgChannel(activity);
        initImageWatcher(activity);
        ReportManager.reportWhenJoinRoom(joinRoomInfo);
        QualityStateManager.getInstance().setSdkType("zego");
        // Starts the repeating 30-second quality report chain.
        reportQuality();

    }

    //测验模块初始化
    private void initQuestionModule(final ThreePartsClassRoomActivity activity) {
        // The wrapper object is created even when the class is over or there is no web view, so a
        // later onlineTest message still has a non-null target; only its init is skipped.
        if (null == questionWrapper) {
            questionWrapper = new QuestionViewWrapper();
        }
        WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
        if (classInfo.getClassInfo().getClassState() == ClassStatus.CLASS_OVER)
            return;
        if (mView.getQuestionWebView() == null) {
            return;
        }
        questionWrapper.init(activity.getApplicationContext(), mView.getQuestionWebView(), new QuestionNotifyInterface() {

            @Override
            public void displayQuestionView(boolean show) {
                // Showing the quiz hides the soft keyboard first; hiding only collapses the
                // layout.
                if (show) {
                    activity.hideSoftKeyboard();
                    mView.setQuestionLayoutHideOrVisible(true);
                } else {
                    mView.setQuestionLayoutHideOrVisible(false);
                }
            }
        });
    }

    /**
     * Creates the chat wrapper once and re-inits it each call; its callbacks forward notices, mute
     * state and picture clicks to the view.
     */
    private void initChatPage(final ThreePartsClassRoomActivity activity) {
        if (null == chatWrapper) {
            chatWrapper = new ChatViewWrapper();
        }
        chatWrapper.init(activity.getApplicationContext(), mView.getChatWebView(),
                new ChatPageNotifyIterface() {

                    @Override
                    public void loginStateChanged(int state) {
                        // Login state changes go out as tip "5" with text such as "state-2" for
                        // state 2.
                        ReportManager.reportTipInfo("5", String.format(Locale.ENGLISH, "state-%d", state));
                    }

                    @Override
                    public void noticeNotify(String text) {
                        mView.displayNoticeBar(text);
                    }

                    @Override
                    public void unspeakState(boolean isUnSpeak) {
                        mView.displayUnSpeakState(isUnSpeak);
                    }

                    @Override
                    public void onClickPicture(String url) {
                        // A clicked chat picture opens in the image viewer, using the view's hook
                        // ImageView as the thumbnail.
                        showChatImageMessage(mView.getImageChatViewHook(), url);
                    }
                });
    }

    private void initVideoMedia(WCRClassJoinInfo joinRoomInfo) {
        final ThreePartsClassRoomActivity activity = mActivity.get();
        // A new call wrapper is made on every call and bound to the PPT, teacher and local student
        // surfaces; the activity also forwards orientation changes to it.
        mAuthorizeWrapper = new AuthorizeVideoCallWrapper();
        mAuthorizeWrapper.init(mView.getPPTZegoSurfaceView(), mView.getTeacherSurfaceView(), mView.getStudentLocalView(), mActivity.get());

        mAuthorizeWrapper.setSoundLeveListener(new AuthorizeVideoCallWrapper.SoundLevelListener() {

            @Override
            public void onSoundLevelUpdate(int soundLevel) {
                mView.setTeacherSoundIcon(soundLevel);
            }

            @Override
            public void onCaptureSoundLevelUpdate(int soundLevel) {
                mView.setStudentSoundIcon(soundLevel);
            }
        });
        activity.setOrientationChangeListener(mAuthorizeWrapper);

        mAuthorizeWrapper.setTeacherIsPlatformListener(new AuthorizeVideoCallWrapper.TeacherIsPlatform() {
            @Override
            public void isTeacherOnPlatform(boolean isOnPlatform) {
                mView.isTeacherOnPlatform(isOnPlatform);
            }
        });
    }

    private void initMsgChannel(final ThreePartsClassRoomActivity activity) {
        // The null check makes listener registration happen once, while enterRoom runs on every
        // call.
        if (null == msgWrapper) {
            initStreamListener(activity);
            MsgChannelManager.getInstance().registeMsgListener("Stream", mStreamListener);
            msgWrapper = new MsgChannelWrapper();
        }
        WCRClassJoinInfo joinRoomInfo = LiveClassManager.getInstance().getClassInfo();
        msgWrapper.enterRoom(activity.getApplicationContext(), joinRoomInfo, mView.getRootLayoutView(), new MsgChannelWrapper.joinResultListener() {
            // Chat enters its room whatever the channel result; a failed join only shows a toast,
            // and only when the activity is in the foreground.
            @Override
            public void OnResult(boolean result) {
                if (chatWrapper != null) {
                    chatWrapper.enterRoom();
                }
                if (!result) {
                    if (!activity.isActivityPause()) {
                        mView.showToast(R.string.fc_channel_enter_failed_text);
                    }
                }
            }
        });
    }

    private void initStreamListener(final ThreePartsClassRoomActivity activity) {
        mStreamListener = new MsgChannelManager.RecvListener() {

            @Override
            public void onReceive(String recv) {
                Logger.d(recv);
                if (activity.isActivityPause() && cachedCmdMsgs != null) {
                    cachedCmdMsgs.add(recv);
                } else {
                    processCmdMsgs(recv, activity);
                }
            }
        };
    }

    /**
     * Parses only the "api" field to choose a handler; each handler re-parses the full string into
     * its own message type.
     */
    private void processCmdMsgs(final String cmdMsg, final ThreePartsClassRoomActivity activity) {
        FileLoger.Log(TAG, cmdMsg);
        Log.e(TAG, cmdMsg);
        if (TextUtils.isEmpty(cmdMsg)) {
            return;
        }
        String api = "";
        // Malformed JSON leaves api empty, so no branch below matches and the message is dropped
        // after being logged.
        try {
            JSONObject jsonObject = new JSONObject(cmdMsg);
            api = jsonObject.optString("api");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //处理onlineDoc
        if ("onlineDoc".equals(api)) {
            OnlineDocMsgNew rootMsg = Json.get().toObject(cmdMsg,
                    OnlineDocMsgNew.class);
            if (rootMsg != null) {
                processOnlineDocMsg(rootMsg);
            }
        } else if ("pingStreamTalker".equals(api)) {
            // Teacher pings matter only during a call; outside one they are ignored.
            if (mAuthorizeWrapper.isVideoCallStatus()) {
                PingStreamTalkerMsg pingStreamTalkerMsg = Json.get().toObject(cmdMsg, PingStreamTalkerMsg.class);
                if (pingStreamTalkerMsg != null) {
                    processPingMsg(pingStreamTalkerMsg);
                }
            }
        } else if ("addStream".equals(api)) {//addStream
            // A teacher addStream marks the teacher online and gives the quality manager the
            // teacher stream before lines are built.
            StreamAdd stream = new StreamAdd();
            stream.parse(cmdMsg);
            if ("teacher".equals(stream.getActorType())) {
                LiveClassManager.getInstance().getRoomStatus().setTeacherOnline(true);
                QualityStateManager.getInstance().setTeacherStreamId(stream.getTeacherStreamUrl());
            }
            processAddStreamMsgs(stream);
        } else if ("removeStream".equals(api)) {//removeStream
            // Outside a call the main player stops and its surface hides behind the full-screen
            // loading view; during a call the call itself is ended instead.
            if (!mAuthorizeWrapper.isVideoCallStatus()) {
                // No player yet when no addStream came before.
                if (mScreenTMPlayer != null) {
                    mScreenTMPlayer.stop();
                }
                mView.getMainSurfaceView().setVisibility(View.INVISIBLE);
                mView.fullScreenLoadingShow(true);
            } else {
                mView.hideLocalVideoView();
                mAuthorizeWrapper.stopVideoCall();
                mView.fullScreenLoadingShow(true);
            }
            // With the stream ids cleared, the next addStream sees no main id and restarts
            // playback.
            mAuthorizeWrapper.clearAllStreamID();//老师下课了,清除本地所有的老师&&ppt流id
            mView.setQuestionLayoutHideOrVisible(false);
            mView.selectLineBtnEnable(false);
            // Clearing this keeps onStart from restarting a stream the teacher removed.
            isAddStreamAndPlaying = false;
        } else if ("changeStream".equals(api)) {//changeStream,不处理

        } else if ("onlineTest".equals(api)) {//onlineTest
            // questionWrapper is always created in initQuestionModule, which runs before the
            // channel listener is registered.
            questionWrapper.processMessage(cmdMsg);
        } else if ("authorizeStream".equals(api)) {//authorizeStream
            AuthorizeStreamCmdMsg authorizeStreamCmdMsg = new AuthorizeStreamCmdMsg();
            authorizeStreamCmdMsg.parse(cmdMsg);
            processAuthorizeMsgs(authorizeStreamCmdMsg);
        } else if ("updateStreamDeviceStatus".equals(api)) {//updateStreamDeviceStatus
            UpdateStreamStatusCmdMsg updateStreamStatusMsg = new UpdateStreamStatusCmdMsg();
            updateStreamStatusMsg.parse(cmdMsg);
            processUpdateStreamDeviceMsg(updateStreamStatusMsg);

        } else if ("startclass".equals(api) || "endclass".equals(api)
                || "onlinecount".equals(api) || "teacherstate".equals(api)) {//startclass/endclass/onlinecount/teacherstate
            // Class start, end, online count and teacher state are parsed by the state wrapper,
            // which reports back through stateNotifyListener.
            stateWrapper.processMessages(api, cmdMsg);
        } else if ("forceexit".equals(api)) {//forceexit
            // A forceexit that arrives while paused is queued by the listener, so its
            // non-cancelable dialog appears when onStart replays it; confirming finishes the
            // activity.
            if (!activity.isActivityPause()) {
                PopTipFragmentDialog dlg = new PopTipFragmentDialog();
                dlg.setConfirmListener(new PopTipFragmentDialog.OnUserClickListener() {
                    @Override
                    public void onUserClickTipButton() {
                        activity.finish();
                    }
                });
                dlg.setCancelable(false);
                dlg.setHitText(activity.getResources().getString(R.string.fc_force_exit_text));
                dlg.show(activity.getSupportFragmentManager(), "forceexit");
            }
        } else if ("enableTalk".equals(api)) {//enableTalk,老师是否允许举手
            EnableTalkMsg enableTalkMsg = new EnableTalkMsg();
            enableTalkMsg.parse(cmdMsg);
            // The hand-up control follows whether the teacher allows raising hands; turning it off
            // also closes a pending call request.
            mView.showHandUpImg(enableTalkMsg.isEnabled());
            if (!enableTalkMsg.isEnabled()) {//老师关闭收手
                dismissLianMaiDialog();
            }
        } else if ("join".equals(api)) {
            //join
            StreamJoin stream = new StreamJoin();
            stream.parse(cmdMsg);
            if (stream != null) {
                processTeacherJoin(stream);
            }
        } else if ("repushStream".equals(api)) {
            // repushStream restarts the main player with stop() followed by play(), once an
            // addStream has created it.
            if (mScreenTMPlayer != null) {
                mScreenTMPlayer.stop();
                mScreenTMPlayer.play();
            }
        }

    }


    /**
     * Only device updates for the stored teacher id count; a camera update passes true as the
     * first argument, a mic update false, and other device types change nothing.
     */
    private void processUpdateStreamDeviceMsg(final UpdateStreamStatusCmdMsg updateStreamStatusMsg) {
        WCRClassJoinInfo joinRoomInfo = LiveClassManager.getInstance().getClassInfo();
        String teacherId = joinRoomInfo.getClassInfo().getTeacherID();
        if (teacherId.equals(updateStreamStatusMsg.getActorId())) {
            boolean innerStreamStatus = updateStreamStatusMsg.isStreamDeviceOpen();
            if (updateStreamStatusMsg.isCamera()) {
                mView.updateStreamStatus(true, innerStreamStatus);
            } else if (updateStreamStatusMsg.isMic()) {
                mView.updateStreamStatus(false, innerStreamStatus);
            }
        }
    }

    private void processTeacherJoin(StreamJoin stream) {
        // A teacher join first stores its actor id as the class teacher, so the check below then
        // holds for that teacher.
        if ("teacher".equals(stream.getActorType())) {
            String teacherID = stream.getActorId();
            LiveClassManager.getInstance().getClassInfo().getClassInfo().setTeacherID(teacherID);
        }

        // When the stored teacher joins, old stream ids are cleared, the quiz is hidden and the
        // prepare hint is emptied unless the class is still in preparation.
        if (LiveClassManager.getInstance().getClassInfo().getClassInfo().getTeacherID().equals(stream.getActorId())) {
            mAuthorizeWrapper.clearAllStreamID();
            mView.setQuestionLayoutHideOrVisible(false);

            WCRClassJoinInfo joinRoomInfo = LiveClassManager.getInstance().getClassInfo();
            if (joinRoomInfo != null) {
                ClassStatus state = joinRoomInfo.getClassInfo().getClassState();
                if (state != ClassStatus.CLASS_PREPARE) {
                    mView.setPrepareHint("");
                }
            }
        }
    }

    /**
     * Dismisses the request dialog only when the activity still exists, the dialog is visible and
     * the activity is not paused.
     */
    private void dismissLianMaiDialog() {//老师关闭收手
        ThreePartsClassRoomActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        if ((dialogRequestLianMai != null) && (dialogRequestLianMai.isVisible())
                && !activity
                .isActivityPause()) {
            dialogRequestLianMai.dismiss();
        }
    }

    /**
     * Creates the state wrapper once, gives it a fresh listener and shows the data-usage tip if
     * the device starts on mobile data.
     */
    private void initStateWrapper() {
        if (null == stateWrapper) {
            stateWrapper = new StateControlWrapper();
        }
        ThreePartsClassRoomActivity activity = mActivity.get();
        initStateNotifyListener();
        stateWrapper.init(activity, stateNotifyListener);

        if (stateWrapper.getNetState() == PublicEnum.NetState.DATA) {
            mView.displayNetworkFlowTip();
        }
    }

    private void initStateNotifyListener() {
        final ThreePartsClassRoomActivity activity = mActivity.get();
        // joinInfo is captured when the listener is built; class state checks below read this
        // captured object.
        final WCRClassJoinInfo joinInfo = LiveClassManager.getInstance().getClassInfo();

        stateNotifyListener = new StateChangedNotify() {
            @Override
            public void classStart(String time) {
                LiveClassManager.getInstance().getClassInfo().getClassInfo().setActualStartClassTime(time);
                if (null != chatWrapper) {
                    chatWrapper.classStateChangedTip("start", time);
                }
                // The start time is shown unless the class is already over, and the line names are
                // sent again when the config supplied any.
                if (joinInfo.getClassInfo().getClassState() != ClassStatus.CLASS_OVER) {
                    mView.updateClassStartTime(time);
                }
                if (!linesListCDN.isEmpty()) {
                    mView.setVideoLinesInfo(linesListCDN);
                }

                FileLoger.Log(TAG, "classStarted:" + time);
            }

            @Override
            public void classEnd(String time) {
                LiveClassManager.getInstance().getClassInfo().getClassInfo().setActualEndClassTime(time);
                if (null != chatWrapper) {
                    chatWrapper.classStateChangedTip("end", time);
                }
                FileLoger.Log(TAG, "classEnded:" + time);
            }

            @Override
            public void classStateChanged(ClassStatus state) {
                // Reaching CLASS_OVER closes the room only when the config's lightLevel is the
                // string "false": a comment is submitted and the activity finishes; any other
                // value keeps the room open.
                String lightLevel = CloudConfigManager.getInstance().getRoomLevelConfig().getData().getLightLevel();
                if (state == ClassStatus.CLASS_OVER) {
                    if ("false".equals(lightLevel)) {
                        CommonClassRoom.submitComment(activity, LiveClassManager.getInstance().getClassInfo());
                        activity.finish();
                    }
                }
            }

            @Override
            public void netStateChanged(PublicEnum.NetState state) {
                // Switching to mobile data shows a reconnect toast only when the previous state
                // was OFF, then always shows the data tip and reports devices.
                if (state == PublicEnum.NetState.DATA) {
                    if (stateWrapper != null) {
                        if (stateWrapper.getNetStateFore() == PublicEnum.NetState.OFF) {
                            if (!activity.isActivityPause()) {
                                mView.showToast(R.string.fc_net_reconnect_hint_text);
                            }
                        }
                    }
                    mView.displayNetworkFlowTip();
                    FileLoger.Log(TAG, "net state changed:Data");
                    ReportManager.reportMediaDevice();
                } else if (state == PublicEnum.NetState.OFF) {
                    if (!activity.isActivityPause()) {
                        mView.showToast(R.string.fc_net_disconnect_hint_text);
                        if (mAuthorizeWrapper.isVideoCallStatus()) {
                            hangUpVideoCall();
                            mView.showToast(R.string.fc_net_disconnect_hint_text);
                        }
                    }
                    FileLoger.Log(TAG, "net state changed:Off");
                } else if (state == PublicEnum.NetState.WIFI) {
                    if (stateWrapper != null) {
                        if (stateWrapper.getNetStateFore() == PublicEnum.NetState.OFF) {
                            activity.isActivityPause();
                        }
                    }
                    FileLoger.Log(TAG, "net state changed:WIFI");
                    ReportManager.reportMediaDevice();
                }
            }

            @Override
            public void teacherLogStateChanged(boolean isTeacherOnLine) {
                FileLoger.Log(TAG, "teacherLogStateChanged online:" + isTeacherOnLine);
                String prepareHint = "";
                // During preparation the prepare text wins whatever the teacher's state; a teacher
                // online outside preparation leaves the hint empty.
                if (joinInfo != null && joinInfo.getClassInfo().getClassState() == ClassStatus.CLASS_PREPARE) {
                    prepareHint = activity.getResources().getString(R.string.fc_course_prapare_text);
                } else if (!isTeacherOnLine) {
                    prepareHint = activity.getResources().getString(R.string.class_ongoing_left_title);
                    if (mCheckIfTeacherOnlineTask != null) {
                        mCheckIfTeacherOnlineTask.stop();
                    }
                    if (mAuthorizeWrapper != null) {
                        if (mAuthorizeWrapper.isVideoCallStatus()) {
                            mView.setHandUpEnable();//老师离线恢复收手按钮的可用
                            mView.cancelHandUpAni();
                            mView.getRootLayoutView().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mView.fullScreenLoadingShow(true);
                                    mView.getMainSurfaceView().setVisibility(View.GONE);
                                }
                            }, 200);

                        }
                    }

                }
                // Always applied, so an empty string clears a previous hint.
                mView.setPrepareHint(prepareHint);
            }

            @Override
            public void onlineCountChanged(int onlineCount) {
                mView.setMemberCount("" + onlineCount);
            }
        };
    }

    private void showChatImageMessage(ImageView imageView, String imageUrl) {
        // The viewer gets one thumbnail and one URL, so only the clicked picture is browsable.
        List<ImageView> thumbViewList = new ArrayList<>();
        thumbViewList.add(imageView);
        List<String> urlList = new ArrayList<>();
        urlList.add(imageUrl);
        vImageWatcher.show(imageView, thumbViewList, urlList);
    }

    private void initImageWatcher(final ThreePartsClassRoomActivity activity) {
        // Picasso's target callbacks map one-to-one onto the viewer's ready, failed and started
        // callbacks, with the error picture as fallback.
        vImageWatcher = ImageWatcher.Helper.with(activity).setErrorImageRes(R.mipmap.error_picture)
                .setLoader(new ImageWatcher.Loader() {
                    @Override
                    public void load(Context context, String url, final ImageWatcher.LoadCallback lc) {
                        Picasso.with(context).load(url).into(new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                lc.onResourceReady(bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                lc.onLoadFailed(errorDrawable);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                lc.onLoadStarted(placeHolderDrawable);
                            }
                        });
                    }
                }).create();
    }

    /**
     * Only streamType 0 (teacher ends the call) and 3 (teacher asks to start one) are handled;
     * every type first clears the prepare hint.
     */
    private void processAuthorizeMsgs(AuthorizeStreamCmdMsg authorizeStreamCmdMsg) {
        mView.setPrepareHint("");//清空准备提示
        int streamType = authorizeStreamCmdMsg.getStreamType();

        if (streamType == 0) {//老师挂断起来的
            mView.cancelHandUpAni();
            // Ending an active call restores the main surface and line switching and restarts the
            // player with stop then play; with no call, a pending request dialog is closed.
            if (mAuthorizeWrapper.isVideoCallStatus()) {
                mView.hideLocalVideoView();
                mAuthorizeWrapper.stopVideoCall();
                mView.selectLineBtnEnable(true);
                mView.getMainSurfaceView().setVisibility(View.VISIBLE);
                mScreenTMPlayer.stop();
                mScreenTMPlayer.play();
                ReportManager.reportLianMaiRet();
                mView.setHandUpEnable();
            } else {
                dismissLianMaiDialog();
            }
        }
        // 请求弹出对话框,确定是否要连麦
        else if (streamType == 3) {
            requestVideoCallDialog(authorizeStreamCmdMsg);
        }
    }

    /**
     * Without a prompt the call starts at once, unless permissions are missing, in which case they
     * are requested and the call is not started here.
     */
    private void requestVideoCallDialog(AuthorizeStreamCmdMsg cmdMsg) {
        final ThreePartsClassRoomActivity activity = mActivity.get();
        if (activity == null) {
            FileLoger.Log("error ", "exitClassRoomTip--->activity has been destroyed");
            return;
        }
        if (!cmdMsg.isPrompt()) {
            if (!activity.isPermissionGranted()) {
                activity.requestPermissions(activity.PERMISION_REQUEST_CODE);
                return;
            }
            beginVideoCall();
            return;
        }
        // With a prompt, a modal dialog counts down the configured prompt time before the user
        // answers.
        final int lianMaiPromptTime = getlianMaiPromptTime();
        dialogRequestLianMai = new PopOkCancelFragmentDialog();
        dialogRequestLianMai
                .setResultLister(new PopOkCancelFragmentDialog.OnOkCancelSelResultListener() {

                    @Override
                    public void onOkCancelSelect(boolean isOk) {
                        // Agreeing without permission only requests it, with no report; with
                        // permission the call starts and acceptance is reported with the elapsed
                        // time since the prompt.
                        if (isOk) {
                            dialogRequestLianMai.dismiss();
                            if (!activity.isPermissionGranted()) {
                                activity.requestPermissions(activity.PERMISION_REQUEST_CODE);
                            } else {
                                beginVideoCall();
                                ReportManager.reportResponseLianMain(false, System.currentTimeMillis() - teacherRequestLianMainTime);
                            }
                        } else {
                            mView.setHandUpEnable();
                            mAuthorizeWrapper.sendRejectTalkMsg();
                            ReportManager.reportResponseLianMain(true, System.currentTimeMillis() - teacherRequestLianMainTime);
                        }
                    }
                });
        dialogRequestLianMai.setHitText(activity.getString(R.string.fc_sure_authorize_stream));
        dialogRequestLianMai.setOkTitle(activity.getString(R.string.agree));
        dialogRequestLianMai.setCancelTitle(activity.getString(R.string.disAgree));
        dialogRequestLianMai.setModelDialog(true);
        dialogRequestLianMai.setCountTime(lianMaiPromptTime);
        dialogRequestLianMai.show(activity.getSupportFragmentManager());
        // Taken after show, and read later by the listener when the user answers.
        teacherRequestLianMainTime = System.currentTimeMillis();
        ToastUtils.playMessageSound(activity);
        // Auto-dismisses after the configured prompt time (10 s gives 10000 ms) and reports it as
        // a refusal lasting the full period. The dismiss is skipped while paused; onStart
        // dismisses any visible request dialog. It acts on this dialog, not on a later request's.
        final PopOkCancelFragmentDialog dialog = dialogRequestLianMai;
        mView.getRootLayoutView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isVisible()) {
                    if (!activity.isActivityPause()) {
                        dialog.dismiss();
                    }
                    ReportManager.reportResponseLianMain(true, lianMaiPromptTime * 1000);
                }
            }
        }, lianMaiPromptTime * 1000);
    }


    /**
     * Builds lines by filling "{sid}" in each template, e.g. "live/{sid}.flv" with main stream
     * "abc" gives "live/abc.flv"; line id and supplier are turned into strings.
     */
    private void processAddStreamMsgs(StreamAdd stream) {
        mView.setPrepareHint("");//清空准备提示
        String screenStreamUrl = stream.getScreenStreamUrl();
        String teacherStreamUrl = stream.getTeacherStreamUrl();
        String streamURLMain = stream.getStreamUrl();

        linesList.clear();//先清空,防止重复addStream,list_cdn无限扩大
        for (int i = 0; i < newPullList.size(); i++) {
            String url = newPullList.get(i).getUrl();
            String lineId = newPullList.get(i).getLineid() + "";
            String supplier = newPullList.get(i).getSupplier() + "";//供应商id
            String replaceUrl = url.replaceAll("\\{sid\\}", streamURLMain);
            FileLoger.Log("initVideoMedia", "initVideo:" + replaceUrl);
            LineInfo line = new LineInfo(replaceUrl, lineId, supplier);
            linesList.add(line);
        }
        // An existing player only gets the new line list; otherwise one is built with this
        // presenter as listener, project "0", no clearing on stop, automatic line change on and
        // buffer reports off.
        if (mScreenTMPlayer != null) {
            mScreenTMPlayer.setLineInfoList(linesList);
            mView.setVideoLinesInfo(linesListCDN);
        } else {
            WCRClassJoinInfo joinInfo = LiveClassManager.getInstance().getClassInfo();
            mScreenTMPlayer = new MediaFactory.Builder(this, linesList, mView.getMainSurfaceView())
                    .setUserId(joinInfo.getUser().getUserId()).setProjectId("0")
                    .setIsClearWhenStop(false).build().getLivePlayer();
            mScreenTMPlayer.setAutoChangeLineEnable(true);
            mScreenTMPlayer.setBufferReportEnable(false);
        }
        // No screen stream means no courseware, so the teacher's video takes the main screen.
        if (TextUtils.isEmpty(screenStreamUrl)) {//没有课件,老师就在屏幕上
            mView.isTeacherOnPlatform(true);
        } else {//有课件,老师就不在屏幕上
            mView.isTeacherOnPlatform(false);
        }

        if (!TextUtils.isEmpty(streamURLMain)) {
            if (!mAuthorizeWrapper.isVideoCallStatus()) {
                // Playback starts only when no MAIN_STREAM id is stored yet, so this check must
                // come before the putStreamId calls below. removeStream and the teacher's join
                // both clear the ids, so the next addStream starts the player again. Any other
                // addStream only refreshes the ids.
                if (mAuthorizeWrapper.getStreamId(AuthorizeVideoCallWrapper.MAIN_STREAM) == null) {
                    mScreenTMPlayer.play();
                    mView.selectLineBtnEnable(true);
                    isAddStreamAndPlaying = true;
                }
                mAuthorizeWrapper.putStreamId(AuthorizeVideoCallWrapper.MAIN_STREAM, streamURLMain);
                mAuthorizeWrapper.putStreamId(AuthorizeVideoCallWrapper.SCREEN_STREAM, screenStreamUrl);
                mAuthorizeWrapper.putStreamId(AuthorizeVideoCallWrapper.TEACHER_STREAM, teacherStreamUrl);
            } else {
                mAuthorizeWrapper.putStreamId(AuthorizeVideoCallWrapper.MAIN_STREAM, streamURLMain);
                mAuthorizeWrapper.putStreamId(AuthorizeVideoCallWrapper.SCREEN_STREAM, screenStreamUrl);
                mAuthorizeWrapper.putStreamId(AuthorizeVideoCallWrapper.TEACHER_STREAM, teacherStreamUrl);
                mAuthorizeWrapper.processAddStreamChanged();
            }
        } else {
            // An empty main stream stores no ids and plays nothing.
            FileLoger.Log(TAG, "streamURLMain is null");
        }
    }

    private void processPingMsg(PingStreamTalkerMsg pingMsg) {
        // Only pings naming this user are handled, and each one restarts the watchdog so the
        // timeout runs from the latest ping.
        if (!LiveClassManager.getInstance().getClassInfo().getUser().getUserId().equals(pingMsg.getActorId()))
            return;

        if (mCheckIfTeacherOnlineTask != null) {
            mCheckIfTeacherOnlineTask.stop();
        }

        // The timer fires after the prompt time, e.g. 10 s gives 10000 ms; the task runs on the
        // Timer's thread, so the UI work is posted to the view to run 100 ms later.
        mCheckIfTeacherOnlineTask = new CheckIfTeacherOnlineTask(new TimerTask() {
            @Override
            public void run() {
                //超时未收到老师心跳,结束连麦
                if (mAuthorizeWrapper.isVideoCallStatus()) {
                    mView.getRootLayoutView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Ends the call as a teacher hang-up would: hides the local preview,
                            // stops the call, shows the main surface and resumes the player.
                            mView.hideLocalVideoView();
                            mAuthorizeWrapper.stopVideoCall();
                            mView.getMainSurfaceView().setVisibility(View.VISIBLE);
                            mScreenTMPlayer.play();
                            mView.setHandUpEnable();
                            mView.selectLineBtnEnable(true);
                        }
                    }, 100);
                }

            }
        });
        mCheckIfTeacherOnlineTask.start();

        // Answers the ping with this user's own heartbeat one second later.
        mView.getRootLayoutView().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendHeartBagBackToTeacher();
            }
        }, 1000);
    }

    private void processOnlineDocMsg(OnlineDocMsgNew onlineDocMsgNew) {
        // Only a floatPreviewGeometryChanged command whose actor is this user moves the local
        // preview, and only during a call.
        if (onlineDocMsgNew.getCommand() == null) {
            return;
        }
        if (!LiveClassManager.getInstance().getClassInfo().getUser().getUserId().equals(onlineDocMsgNew.getCommand().getActor()))
            return;

        if (!"floatPreviewGeometryChanged".equals(onlineDocMsgNew.getCommand().getCmd()))
            return;

        if (mAuthorizeWrapper.isVideoCallStatus()) {
            mView.adjustLocalVideoView(onlineDocMsgNew);
        }
    }

    @Override
    public void sendChatMsg(String msg) {
        // Empty text shows a toast; a missing chat wrapper drops the message silently.
        if (TextUtils.isEmpty(msg)) {
            mView.showToast(R.string.fc_cannotsend_empty_text);
            return;
        }
        if (chatWrapper != null) {
            chatWrapper.sendChatMsg(msg);
        }
    }

    @Override
    public void release() {
        // The teacher is told about an ending call before the call wrapper is uninitialized last,
        // since that notice reads the wrapper's call status.
        ReportManager.reportLeaveRoomEvent();
        //发送停止当前通信状态,给老师
        sendStopVideoCallToTeacher();
        //移除消息处理的监听
        if (null != mStreamListener) {
            MsgChannelManager.getInstance().unRegisteMsgListener("Stream", mStreamListener);
        }

        if (null != msgWrapper) {
            msgWrapper.leaveRoom();
        }

        if (null != chatWrapper) {
            chatWrapper.uninit();
        }

        if (null != questionWrapper) {
            questionWrapper.uninit();
        }

        if (null != stateWrapper) {
            stateWrapper.uninit();
        }

        if (null != mScreenTMPlayer) {
            mScreenTMPlayer.destroy();
        }

        if (null != mCheckIfTeacherOnlineTask) {
            mCheckIfTeacherOnlineTask.stop();
        }

        if (null != mAuthorizeWrapper) {
            mAuthorizeWrapper.unInit();
        }
    }

    @Override
    public void hangUpVideoCall() {
        Log.e(TAG, "hangUpVideoCall");
        mView.setHandUpEnable();//挂断,收手按钮恢复正常
        mView.cancelHandUpAni();
        mView.hideLocalVideoView();
        mAuthorizeWrapper.stopVideoCall();
        mView.getMainSurfaceView().setVisibility(View.VISIBLE);
        mScreenTMPlayer.stop();
        mScreenTMPlayer.play();
        mView.selectLineBtnEnable(true);

        ReportManager.reportLianMaiRet();
    }

    @Override
    public void sendHandUp(boolean isOpen) {
        mAuthorizeWrapper.sendHandUpMsg(isOpen);
    }

    @Override
    public void switchLine(int selectedPosition) {
        currentLineIndex = selectedPosition;
        if (!mAuthorizeWrapper.isVideoCallStatus()) {
            mView.getMainSurfaceView().setVisibility(View.VISIBLE);
            mView.showOrHidePlayLoading(true);
            mScreenTMPlayer.manualChangeLine(linesList.get(selectedPosition));
            currentLineIndex = selectedPosition;
        }
    }

    @Override
    public void onStop() {
        if (mScreenTMPlayer != null) {
            mScreenTMPlayer.stop();
        }
    }

    @Override
    public void onStart() {
        if (mScreenTMPlayer != null && mScreenTMPlayer.getCurrentLineInfo() != null) {//如果stop过,并且有addStream，再次播放tm
            if (isAddStreamAndPlaying) {
                mScreenTMPlayer.play();
                mView.fullScreenLoadingShow(true);
                mView.getMainSurfaceView().setVisibility(View.INVISIBLE);
            }
        }
        // Any visible request dialog is closed before the queued messages replay.
        if (dialogRequestLianMai != null && dialogRequestLianMai.isVisible()) {
            dialogRequestLianMai.dismiss();
        }
        processCachedCmdMsg();
    }

    @Override
    public void sendStopVideoCallToTeacher() {//用户离开页面时,，通知老师，停止当前视频通信状态。
        if (mAuthorizeWrapper != null && mAuthorizeWrapper.isVideoCallStatus()) {
            mAuthorizeWrapper.sendStopTalkMsg();
        }
    }

    @Override
    public void processPermissionDenied() {
        // Losing permission during an active call hangs it up; otherwise nothing changes.
        if (mAuthorizeWrapper.isVideoCallStatus()) {//如果权限请求没有通过,但是现在正在连麦,挂断
            hangUpVideoCall();
        }
    }

    @Override
    public void beginVideoCall() {
        mView.setHandUpForbidden();
        if (!mAuthorizeWrapper.startVideoCall()) {
            mView.showToast(R.string.authorize_toast_hint);
            return;
        }
        // On success the main player stops and its surface hides behind the loading view while the
        // call view shows, and line switching is disabled.
        mScreenTMPlayer.stop();
        mView.showVideoCallView();
        mView.getMainSurfaceView().setVisibility(View.INVISIBLE);
        mView.fullScreenLoadingShow(true);
        mView.selectLineBtnEnable(false);
        mView.showToast(R.string.video_call_started_toast);
    }

    /**
     * Replays queued messages in arrival order through processCmdMsgs and then clears the queue;
     * queued call requests are skipped, so a prompt from before the pause never appears.
     */
    private void processCachedCmdMsg() {
        WCRClassJoinInfo joinInfo = LiveClassManager.getInstance().getClassInfo();
        ThreePartsClassRoomActivity activity = mActivity.get();
        if (cachedCmdMsgs == null || joinInfo == null || activity == null)
            return;
        String api = "";
        for (int i = 0; i < cachedCmdMsgs.size(); i++) {

            String msg = cachedCmdMsgs.get(i);
            if (TextUtils.isEmpty(msg)) {
                continue;
            }
            // A queued string that is not valid JSON is skipped and the rest still replay.
            try {
                JSONObject jobj = new JSONObject(msg);
                api = jobj.optString("api");
                //暂停期间的连麦请求不再处理
                if (!"authorizeStream".equals(api)) {
                    processCmdMsgs(msg, activity);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cachedCmdMsgs.clear();
    }

    /**
     * Heartbeat is a talking=1 message with this user as actor, sent as a low-quality message on
     * "streamtalker" addressed to the stored teacher id.
     */
    private void sendHeartBagBackToTeacher() {
        PingStreamTalkerMsg pingMsg = new PingStreamTalkerMsg();
        WCRClassJoinInfo joinRoomInfo = LiveClassManager.getInstance().getClassInfo();
        String userId = joinRoomInfo.getUser().getUserId();
        String teacherId = joinRoomInfo.getClassInfo().getTeacherID();
        pingMsg.setActorId(userId);
        pingMsg.setTalking(1);//心跳包协议 1
        String messageJson = Json.get().toJson(pingMsg);
        Log.d(TAG, "sendHeartBagBackToTeacher:teacherID:" + teacherId + " " + messageJson);
        FileLoger.Log(TAG, "sendHeartBagBackToTeacher:teacherID:" + teacherId + " " + messageJson);
        MsgChannelManager.getInstance().sendLowQualityMsg("streamtalker", messageJson, teacherId);
    }

    /**
     * Each run posts the next one, so a quality report goes out every 30000 ms. This is a chain of
     * posted tasks, not stack recursion; it ends once the activity is destroyed.
     */
    private void reportQuality() {
        mView.getRootLayoutView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The chain stops once the activity is collected or destroyed, since no further
                // run gets posted.
                if (mActivity.get() == null || mActivity.get().isDestroyed()) {
                    return;
                }
                QualityStateManager.getInstance().reportQuality();
                reportQuality();
            }
        }, 30000);
    }


    //静态内部类
    public static class CheckIfTeacherOnlineTask {
        private TimerTask mTask;
        private Timer timer;

        public CheckIfTeacherOnlineTask(TimerTask task) {
            this.mTask = task;
            if (timer == null) {
                timer = new Timer();
            }
        }

        public void start() {
            // Seconds from the cloud config turned to milliseconds, e.g. 10 gives 10000.
            int delaytime = getlianMaiPromptTime() * 1000;//服务器配置
            timer.schedule(mTask, delaytime);
        }

        public void stop() {
            // Cancels both the Timer and the task, so a pending timeout never fires.
            if (timer != null) {
                timer.cancel();
                if (mTask != null) {
                    mTask.cancel();
                }
            }
        }
    }

    //举手保持时长(云端配置),未取到配置时为60
    public static int getlianMaiHandupKeepTime() {
        // Uses the cloud value once a room config exists, else 60.
        if (CloudConfigManager.getInstance().getRoomLevelConfig() != null) {
            return CloudConfigManager.getInstance().getRoomLevelConfig()
                    .getData().getLianMaiHandupKeepTime();
        }
        return 60;
    }

    //老师一进来,判断老师几秒没说话，就算老师断线。
    public static int getlianMaiPromptTime() {
        // The same prompt time sets the call dialog's countdown, its auto-dismiss and the
        // heartbeat timeout; without a room config it is 10.
        if (CloudConfigManager.getInstance().getRoomLevelConfig() != null) {
            return CloudConfigManager.getInstance().getRoomLevelConfig()
                    .getData().getLianMaiPromptTime();
        }
        return 10;
    }

    @Override
    public void onPlayError(ITALLivePlayer.TALLivePlayerError talLivePlayerError) {
    }

    @Override
    public void onStatusChanged(ITALLivePlayer.TALLivePlayerStatus talLivePlayerStatus) {
        // Status callbacks are ignored once the activity is gone or destroyed.
        if (mActivity.get() != null && !mActivity.get().isDestroyed()) {
            // First packet: after 500 ms the full-screen loading hides, the main surface shows and
            // the play loading indicator hides.
            if (talLivePlayerStatus == ITALLivePlayer.TALLivePlayerStatus.TALLivePlayerStatusFirstPacket) {
                mView.getRootLayoutView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mView.fullScreenLoadingShow(false);
                        mView.getMainSurfaceView().setVisibility(View.VISIBLE);
                        mView.showOrHidePlayLoading(false);
                    }
                }, 500);
            } else if (talLivePlayerStatus == ITALLivePlayer.TALLivePlayerStatus.TALLivePlayerStatusStartBuffering) {
                //上报开始缓冲
                if (isPlaying) {
                    isStartBuffer = true;
                    startbufferingTime = System.currentTimeMillis();
                    String streamUrl = "";
                    if (mScreenTMPlayer != null) {
                        if (mScreenTMPlayer.getCurrentLineInfo() != null) {
                            streamUrl = mScreenTMPlayer.getCurrentLineInfo().getUrl();
                            if (TextUtils.isEmpty(streamUrl)) {
                                streamUrl = "";
                            }
                        }
                    }
                    ReportManager.reportTMBufferBull(streamUrl);
                    Log.e("onStatusChanged", "TALLivePlayerStatusStartBuffering startbufferingTime:" + startbufferingTime + " playUrl:" + streamUrl);
                }
                showPlayingLoading();
            } else if (talLivePlayerStatus == ITALLivePlayer.TALLivePlayerStatus.TALLivePlayerStatusStopBuffering) {
                //上报结束缓冲
                if (isStartBuffer && isPlaying) {
                    Log.e("onStatusChanged", "TALLivePlayerStatusStopBuffering time:" + (System.currentTimeMillis() - startbufferingTime));
                    ReportManager.reportTMBufferPlay((System.currentTimeMillis() - startbufferingTime));
                }
                isStartBuffer = false;
                mView.showOrHidePlayLoading(false);
            } else if (talLivePlayerStatus == ITALLivePlayer.TALLivePlayerStatus.TALLivePlayerStatusNetworkConnected) {
                mView.showOrHidePlayLoading(false);
            } else if (talLivePlayerStatus == ITALLivePlayer.TALLivePlayerStatus.TALLivePlayerStatusStarted) {
                isPlaying = true;
                Log.e("onStatusChanged", "started");
                if (mAuthorizeWrapper != null) {
                    String streamId = mAuthorizeWrapper.getStreamId(AuthorizeVideoCallWrapper.MAIN_STREAM);
                    if (!TextUtils.isEmpty(streamId)) {
                        ReportManager.reportStartPlay(streamId);
                    }
                }
            } else if (talLivePlayerStatus == ITALLivePlayer.TALLivePlayerStatus.TALLivePlayerStatusStopped) {
                isPlaying = false;
                Log.e("onStatusChanged", "stoped");
                if (mAuthorizeWrapper != null) {
                    String streamId = mAuthorizeWrapper.getStreamId(AuthorizeVideoCallWrapper.MAIN_STREAM);
                    if (!TextUtils.isEmpty(streamId)) {
                        ReportManager.reportStopPlay(streamId);
                    }
                }
            }
        } else {
            Logger.e("onPlayerEvent %s", "mActivity is null");
        }
    }

    @Override
    public void onPlayerEvent(ITALLivePlayer.TALLivePlayerEvent talLivePlayerEvent, ITALLivePlayer.PlayerAutoChangeLineReason... playerAutoChangeLineReasons) {
        if (mActivity.get() != null && !mActivity.get().isDestroyed()) {
            // An automatic line change starts: 100 ms later the counter rises, every third attempt
            // shows the failure text and the others the retry text, e.g. counts 1 and 2 retry, 3
            // fails.
            if (talLivePlayerEvent == ITALLivePlayer.TALLivePlayerEvent.TALLivePlayerEventAutoChangeLineStart) {
                mView.getRootLayoutView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAutoChangeLineCount++;
                        if (mAutoChangeLineCount % 3 == 0) {
                            mView.showNetWorkPoorToast("视频加载失败", true);
                        } else {
                            mView.showNetWorkPoorToast("直播线路连接超时，正在尝试重新连接...", true);
                        }
                        mView.showWeakNetWorkPop(mAutoChangeLineCount);
                        mView.getMainSurfaceView().setVisibility(View.INVISIBLE);
                        updateVideoLineInfoUi();
                        // The report assumes the player moves to the next line cyclically, e.g.
                        // current 2 of 3 lines gives next 0; it needs a reason and a non-empty
                        // line list.
                        if (playerAutoChangeLineReasons != null && playerAutoChangeLineReasons.length > 0 && linesList.size() > 0) {
                            int playerAutoChangeLineReasonValue = playerAutoChangeLineReasons[0].getValue();
                            int nextLineIndex = (currentLineIndex + 1) % linesList.size();
                            ReportManager.reportLiveAutoChangeLine(currentLineIndex, nextLineIndex, playerAutoChangeLineReasonValue);
                        }
                    }
                }, 100);
            } else if (talLivePlayerEvent == ITALLivePlayer.TALLivePlayerEvent.TALLivePlayerEventAutoChangeLineSuccess ||
                    talLivePlayerEvent == ITALLivePlayer.TALLivePlayerEvent.TALLivePlayerEventManualChangeLineSuccess) {
                // After an automatic or manual change succeeds, the surface shows again, the
                // selected line syncs and the retry toast hides.
                mView.getRootLayoutView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mView.getMainSurfaceView().setVisibility(View.VISIBLE);
                        updateVideoLineInfoUi();
                        mView.showNetWorkPoorToast("直播线路连接超时，正在尝试重新连接...", false);
                    }
                }, 100);

            } else if (talLivePlayerEvent == ITALLivePlayer.TALLivePlayerEvent.TALLivePlayerEventSeriousBuffer) {
                // Serious buffering shows the line-change hint and the loading indicator.
                mView.showToast(R.string.auto_change_line_hint);
                mView.showOrHidePlayLoading(true);
            }
        } else {
            Logger.e("onPlayerEvent %s", "mActivity is null");
        }
    }

    private void updateVideoLineInfoUi() {
        // Finds the player's current line in linesList by exact URL match and selects the first
        // match in the view; with no match, the selection and index stay as they were.
        if (mScreenTMPlayer != null) {
            LineInfo currentLine = mScreenTMPlayer.getCurrentLineInfo();
            if (currentLine != null) {
                String currentUrl = currentLine.getUrl();
                for (int i = 0; i < linesList.size(); i++) {
                    LineInfo lineInfo = linesList.get(i);
                    String url = lineInfo.getUrl();
                    if (url.equals(currentUrl)) {
                        mView.setSelectedLinePosition(i);
                        currentLineIndex = i;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onStaticsRate(TALPlayerStaticsModel talPlayerStaticsModel) {
    }

    private void showPlayingLoading() {
        // Waits 500 ms and shows the indicator only if buffering is still in progress, so a
        // StopBuffering within that time never shows it.
        mView.getRootLayoutView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isStartBuffer) {
                    mView.showOrHidePlayLoading(true);
                }
            }
        }, 500);
    }
}
