/*
 * Shows the class's online document in a WebView, with a scribble overlay, video and audio players
 * and a pen toolbar, and keeps them in step with commands from the live room. Once the view exists
 * it binds the widgets and loads a waiting page. Once the activity exists it hands the widgets to
 * OnlineDocWrapper and observes the room's LiveData streams, sending document commands to the
 * wrapper and authorization, teacher presence and class start to the toolbar state. It then
 * connects the scribble service and starts a network listener. isScribbleBarLayoutShow records
 * whether drawing has been granted, and the network listener reads it to hide or restore the
 * toolbar.
 */
package com.cytato.livecore.ui.ppt;

import android.arch.lifecycle.Observer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;
import com.cytato.livecore.R;
import com.cytato.livecore.databinding.FragmentWcrpptBinding;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.livecore.entity.DocCmd;
import com.cytato.livecore.entity.GotoDocPageCmd;
import com.cytato.livecore.entity.OnlineDocCmdClose;
import com.cytato.livecore.entity.OnlineDocGeometry;
import com.cytato.livecore.entity.ScrollPageMsg;
import com.cytato.livecore.entity.StartClass;
import com.cytato.livecore.entity.StreamJoin;
import com.cytato.livecore.entity.UpdateAVDocControl;
import com.cytato.livecore.entity.UserState;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.livecore.manager.MsgChannelManager;
import com.cytato.livecore.manager.ReportManager;
import com.cytato.livecore.ui.component.CustomExoPlayerView;
import com.cytato.livecore.ui.component.ScribbleBarLayout;
import com.cytato.livecore.ui.fragment.BaseFragment;
import com.cytato.liveclass.utils.Json;
import com.cytato.liveclass.utils.TimeUtils;
import com.cytato.liveclass.utils.ToastUtils;
import com.cytato.livecore.utils.netstatelistener.PublicEnum;
import com.cytato.livecore.utils.netstatelistener.StateChangedNotify;
import com.cytato.livecore.utils.netstatelistener.StateControlWrapper;
import com.cytato.livecore.wrapper.OnlineDocWrapper;
import com.cytato.scribble.ScribbleView;
import com.cytato.scribble.newservice.ScribbleManager;
import com.cytato.scribble.utils.ScribbleInteractiveListener;

/**
 *      描述：在线文档，点播
 */

public class WCRPPTFragment extends BaseFragment implements ScribbleBarLayout.ScribbleClickListener, ScribbleInteractiveListener {

    /**
     * Created in onCreate, so it exists before onActivityCreated calls init on it and before any
     * lifecycle callback that uses it.
     */
    private OnlineDocWrapper onlineDocWrapper;

    private FragmentWcrpptBinding fragmentWcrpptBinding;

    WebView webView;
    ScribbleBarLayout scribbleBarLayout;
    ScribbleView scribbleView;
    CustomExoPlayerView videoPlayerView,audioPlayerView;
    ImageView imageViewMp3;


    private StateChangedNotify stateNotifyListener;
    private StateControlWrapper stateWrapper;
    /**
     * True only while an authorization with result 1 is in force. Network changes act on this
     * flag, not on the toolbar's current visibility.
     */
    private boolean isScribbleBarLayoutShow = false;//默认是老师未上线的状态
    /**
     * Lets onEnterRoomStatus tell the first entry report apart from every later re-entry.
     */
    private boolean isFirstConnect = true;//默认为true -- 首次连接
    /**
     * Set false in onResume and true in onStop. Toasts from the network listener are shown only
     * while it is false.
     */
    private boolean isStop = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onlineDocWrapper = new OnlineDocWrapper();
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.fragment_wcrppt;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fragmentWcrpptBinding = (FragmentWcrpptBinding) viewDataBinding;
        webView = fragmentWcrpptBinding.webview;
        // Every touch is consumed, so the student cannot scroll or tap the page directly;
        // scrolling arrives through synchronized messages instead.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        scribbleBarLayout = fragmentWcrpptBinding.scribbleBarLayout;
        scribbleView = fragmentWcrpptBinding.scribbleView;

        videoPlayerView = fragmentWcrpptBinding.playerView;
        audioPlayerView = fragmentWcrpptBinding.audioView;
        imageViewMp3 = fragmentWcrpptBinding.musicIcon;
        scribbleBarLayout.setVisibility(View.VISIBLE);
        scribbleView.setAuthorize(true);//默认设置为有授权信息
        // Enables the toolbar's back and forward buttons only when the scribble view reports
        // history in that direction.
        scribbleView.setBackForwardListener(new ScribbleView.BackOrForwardIsEnable() {
            @Override
            public void isBackEnable(boolean flag) {
                scribbleBarLayout.setBackEnable(flag);
            }

            @Override
            public void isForwardEnable(boolean flag) {
                scribbleBarLayout.setForwardEnable(flag);
            }
        });
        scribbleBarLayout.setListener(this);

        //加载等待页url
        loadWaittingUrl();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init has to run before the observers below, because each of them forwards straight to
        // the wrapper. Passing this fragment as the lifecycle owner means the observers are
        // removed when it is destroyed.
        onlineDocWrapper.init(webView, scribbleView, liveRoom, videoPlayerView, audioPlayerView,imageViewMp3);
        //在线文档相关监听
        liveRoom.getDocListVM().getDocCmdLiveData().observe(this, new Observer<DocCmd>() {
            @Override
            public void onChanged(@Nullable DocCmd docCmd) {
                onlineDocWrapper.openDoc(docCmd);
            }
        });

        //关闭文档
        liveRoom.getDocListVM().getDocCmdCloseLiveData().observe(this, new Observer<OnlineDocCmdClose>() {
            @Override
            public void onChanged(@Nullable OnlineDocCmdClose docCmd) {
                onlineDocWrapper.removeDoc(docCmd.getDocID());
            }
        });
        //翻页指令
        liveRoom.getDocListVM().getGoToDocPagedLiveData().observe(this, new Observer<GotoDocPageCmd>() {
            @Override
            public void onChanged(@Nullable GotoDocPageCmd docCmd) {
                onlineDocWrapper.gotoSlideWebPPT(docCmd);
            }
        });

        //控制音视频
        liveRoom.getDocListVM().getUpdateAVDocControlLiveData().observe(this, new Observer<UpdateAVDocControl>() {
            @Override
            public void onChanged(@Nullable UpdateAVDocControl docCmd) {
                onlineDocWrapper.playOrPause(docCmd);
            }
        });

        //同步滚动
        liveRoom.getDocListVM().getScrollPageMsgLiveData().observe(this, new Observer<ScrollPageMsg>() {
            @Override
            public void onChanged(@Nullable ScrollPageMsg docCmd) {
                onlineDocWrapper.scrolllPage(docCmd);
                Logger.d("WCRPPTFragment %s", "scrollPage rate:" + docCmd.getRate());
            }
        });

        //同步音视频
        liveRoom.getDocListVM().getOnlineDocGeometryLiveData().observe(this, new Observer<OnlineDocGeometry>() {
            @Override
            public void onChanged(@Nullable OnlineDocGeometry docCmd) {
                onlineDocWrapper.adjustPptVideo(docCmd);
            }
        });

        //老师授权
        liveRoom.getUserStateVM().getAuthorizeLiveData().observe(this, new Observer<UserState>() {
            @Override
            public void onChanged(@Nullable UserState userState) {
                // A result of 1 grants drawing and any other value revokes it. The same received
                // state object is then sent back with its cmd changed to authorizeAck, so the
                // acknowledgement carries all of the received fields.
                enableScribble(userState.getStates().getResult() == 1);
                userState.getStates().setCmd("authorizeAck");
                String cmd = Json.get().toJson(userState);
                MsgChannelManager.getInstance().sendStreamMsg("stream", "", cmd, "0", null);
            }
        });

        //老师上下线
        liveRoom.getStreamVM().getTeacherStateLiveData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String teacherState) {
                // When the teacher leaves outside the pre-class state, drawing is revoked, the
                // waiting page is reloaded and the overlay is hidden. Before class, nothing
                // changes here.
                if ("leave".equals(teacherState)) {//老师下线
                    if (!liveRoom.getWcrsdkContext().getJoinRoomInfo().getClassInfo().getClassState().equals(ClassStatus.CLASS_PREPARE)) {//非课前状态
                        enableScribble(false);
                        loadWaittingUrl();
                        scribbleView.setVisibility(View.GONE);
                    }
                } else if ("join".equals(teacherState)) {//老师上线
                    // Rejoining only shows the overlay again. Drawing stays revoked until a new
                    // authorization arrives.
                    if (!liveRoom.getWcrsdkContext().getJoinRoomInfo().getClassInfo().getClassState().equals(ClassStatus.CLASS_PREPARE)) {
                        scribbleView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        //推拉流相关
        //加流服务
        liveRoom.getStreamVM().getStreamJoinLiveData().observe(this, new Observer<StreamJoin>() {
            @Override
            public void onChanged(@Nullable StreamJoin streamJoin) {
                liveRoom.sendAddStream(streamJoin.getStreamService());
            }
        });
        //开课
        liveRoom.getStreamVM().getStartClassLiveData().observe(this, new Observer<StartClass>() {
            @Override
            public void onChanged(@Nullable StartClass startClass) {
                // Writes ongoing into the shared class info, so later leave and join events and
                // the waiting page's beforeclass flag all treat the class as started. Drawing is
                // revoked at the start of class.
                liveRoom.getWcrsdkContext().getJoinRoomInfo().getClassInfo().setClassState(ClassStatus.CLASS_ONGOING);
                enableScribble(false);
            }
        });

        //初始化涂鸦
        initScribbleService();

        //初始化网络监听
        initStateNotifyListener();
    }


    /**
     * Revoking uses INVISIBLE, which keeps the toolbar's space, while the network listener uses
     * GONE. The flag is stored first so that a later network change restores this same state.
     */
    public void enableScribble(boolean enable) {
        this.isScribbleBarLayoutShow = enable;
        if (this.isScribbleBarLayoutShow) {
            scribbleBarLayout.setVisibility(View.VISIBLE);
            scribbleView.setAuthorize(true);
        } else {
            scribbleBarLayout.setVisibility(View.INVISIBLE);
            scribbleView.setAuthorize(false);
        }
    }

    /**
     * 加载url
     */
    private void loadWaittingUrl() {
        WCRClassJoinInfo.ClassInfo classInfo = liveRoom.getWcrsdkContext().getJoinRoomInfo().getClassInfo();
        String schedualStartTime = classInfo.getSchedualStartTime();
        String schedualEndTime = classInfo.getSchedualEndTime();
        // beforeclass is 1 only in the pre-class state and 0 for every other state. For example,
        // once the start-class observer has set the class to ongoing, it is 0.
        int beforeClass = 0;
        if (liveRoom.getWcrsdkContext().getJoinRoomInfo().getClassInfo().getClassState().equals(ClassStatus.CLASS_PREPARE)) {//课前
            beforeClass = 1;
        }
        String classTime = TimeUtils.getTimebyFormat(schedualStartTime, "yyyy年MM月dd日 HH:mm") + "-" + TimeUtils.getTimebyFormat(schedualEndTime, "HH:mm");
        // Title and time are percent-encoded so that spaces, colons and Chinese characters survive
        // as query values. The result has the form
        // waitingDocument?beforeclass=0&name=...&time=..., where the time shows the date with the
        // start time, then a dash, then only the end hour and minute.
        String newUrl = String.format("%s?beforeclass=%d&name=%s&time=%s", classInfo.getWaitingDocument(), beforeClass, Uri.encode(classInfo.getClassTitle()), Uri.encode(classTime));
        webView.loadUrl(newUrl);
    }

    /**
     * -- 初始化涂鸦服务
     */
    private void initScribbleService() {
        // The SDK is initialized before the server choice is set and before either room service
        // connects.
        ScribbleManager.getsInstance().initSDK(getContext());
        // Room config chooses between the new and old scribble service. The branches differ only
        // in server URL, port (6000 or 9311) and which room service receives this fragment as its
        // listener. Both then open scribble document "0" on the same view.
        boolean scribbleServerVersion = liveRoom.getWcrsdkContext().getRoomLevelConfigInfo().getData().isNewScribbleServer();
        ScribbleManager.getsInstance().setIsNew(scribbleServerVersion);
        String classNumber = liveRoom.getWcrsdkContext().getJoinRoomInfo().getClassInfo().getClassID();
        // parseInt throws NumberFormatException if the user id is not a decimal integer.
        int userId = Integer.parseInt(liveRoom.getWcrsdkContext().getJoinRoomInfo().getUser().getUserId());
        if (scribbleServerVersion) {
            String newScribbleServerUrl = liveRoom.getWcrsdkContext().getRoomLevelConfigInfo().getData().getNewScribbleServerUrl();
            ScribbleManager.getsInstance().getNewRoomService().setScribbleInteractiveListener(this);
            ScribbleManager.getsInstance().getNewRoomService().connect(newScribbleServerUrl, 6000, classNumber, 2, 2, userId);
            ScribbleManager.getsInstance().openDoc(scribbleView, "0");
        } else {
            String scribbleServerUrl = liveRoom.getWcrsdkContext().getRoomLevelConfigInfo().getData().getScribbleServerUrl();
            ScribbleManager.getsInstance().getOldRoomService().setScribbleInteractiveListener(this);
            ScribbleManager.getsInstance().getOldRoomService().connect(scribbleServerUrl, 9311, classNumber, 2, 2, userId);
            ScribbleManager.getsInstance().openDoc(scribbleView, "0");
        }
        //上报涂雳进入房间状态
        //进入房间状态
        ReportManager.reportScribbleEnterRoomRet(0, "1", "tuya_join");
    }

    @Override
    public void onBushClick(ScribbleBarLayout.PenSize size) {
        // Maps pen size to stroke width: MAX gives 8, MIDDLE gives 5, MIN gives 3. Any other value
        // leaves the width unchanged.
        if (size == ScribbleBarLayout.PenSize.MAX) {
            scribbleView.setPaintRude(8);
        } else if (size == ScribbleBarLayout.PenSize.MIDDLE) {
            scribbleView.setPaintRude(5);
        } else if (size == ScribbleBarLayout.PenSize.MIN) {
            scribbleView.setPaintRude(3);
        }
    }

    @Override
    public void onColorClick(String color) {
        scribbleView.setPaintColor(color);
    }

    @Override
    public void forward() {
        scribbleView.forward();
    }

    @Override
    public void back() {
        scribbleView.back();
    }

    @Override
    public void onFingerClick() {
        // Finger mode and setAuthorize toggle drawing on the view only. Neither changes
        // isScribbleBarLayoutShow, so the next network change reapplies the teacher's grant.
        scribbleView.setAuthorize(false);
    }

    @Override
    public void setAuthorize() {

        scribbleView.setAuthorize(true);
    }

    /**
     * -- -- 涂鸦连接状态回调
     *
     * @param isConnect
     * @param e
     */
    @Override
    public void onConnectStatus(boolean isConnect, Exception e) {
    }

    /**
     * 涂雳进入房间回调
     *
     * @param isEnterSuccess
     */
    @Override
    public void onEnterRoomStatus(boolean isEnterSuccess) {
        // The report depends only on whether this is the first callback. The first one is reported
        // as a join result, and each later one as a disconnect with code "2".
        if (isFirstConnect) {
            ReportManager.reportScribbleEnterRoomRet(0, "1", "tuya_join_ret");
            isFirstConnect = false;
        } else
            ReportManager.reportScribbleEnterRoomRet(0, "2", "tuya_disconnect");
    }

    /**
     * 涂雳离开房间回调
     */
    @Override
    public void onExitRoomStatus(boolean isExitSuccess) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // 延迟恢复涂鸦
        scribbleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread 800 ms after resume. It restores the wrapper's scribble
                // state first, then has the view redraw its recorded actions.
                if (onlineDocWrapper != null) {
                    onlineDocWrapper.resumeScribbleView();//恢复涂鸦
                    scribbleView.drawAction();
                }
            }
        }, 800);
        // Cleared after scheduling the restore, so network toasts can show while the fragment is
        // visible again.
        isStop = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStop = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //释放播放器
        if (onlineDocWrapper != null) {
            // Releases the wrapper's players, then stops the network listener that
            // onActivityCreated registered.
            onlineDocWrapper.releasePlayer();
        }
        stateWrapper.uninit();
    }

    private void initStateNotifyListener() {
        //注册网络监听
        stateWrapper = new StateControlWrapper();
        stateNotifyListener = new StateChangedNotify() {
            @Override
            public void netStateChanged(PublicEnum.NetState netState) {
                // OFF hides the toolbar with GONE and withdraws drawing, and DATA or WIFI restores
                // both. Either case acts only while authorization is in force, and any other state
                // is ignored.
                if (netState == PublicEnum.NetState.OFF) {//无网络
                    if (isScribbleBarLayoutShow) {
                        scribbleBarLayout.setVisibility(View.GONE);
                        scribbleView.setAuthorize(false);
                        if (!isStop)
                            ToastUtils.show(getContext(), "网络未连接，请检查网络设置");
                    }
                } else if (netState == PublicEnum.NetState.DATA || netState == PublicEnum.NetState.WIFI) {//有网络
                    if (isScribbleBarLayoutShow) {
                        scribbleBarLayout.setVisibility(View.VISIBLE);
                        scribbleView.setAuthorize(true);
                        if (!isStop)
                            ToastUtils.show(getContext(), "涂鸦已恢复正常");
                    }
                }
            }
        };
        // Registered with the fragment's context. onDestroy calls uninit on the same wrapper.
        stateWrapper.init(getContext(), stateNotifyListener);
    }

    /**
     * Stops the document's audio and video without destroying the fragment, using the same release
     * that onDestroy uses.
     */
    public void closeMp3AndMp4() {
        if (onlineDocWrapper != null) {
            onlineDocWrapper.releasePlayer();
        }
    }
}
