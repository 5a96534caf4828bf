/*
 * Shows the recorded replay of a finished class. onCreate reads the join info from saved state or
 * the launching intent, stores it in LiveClassManager and asks CloudConfigManager for the room
 * config. When that succeeds, the vod urls become selectable playback lines, the message channel,
 * chat page, state wrapper and image viewer are set up, and a ReplayWrapper is built on the new
 * player view and told to prepare; its callbacks drive the prepare overlay, hint text and error
 * dialogs. Stream commands that arrive while the screen is stopped are queued and handled in
 * onResume. Screen taps toggle the title and control bars, which hide themselves after five
 * seconds, and onDestroy unregisters the listener and releases every wrapper.
 */
package com.cytato.liveclass.ui.activity;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.orhanobut.logger.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cytato.liveclass.R;
import com.cytato.liveclass.adapter.SelectLinesAdapter;
import com.cytato.liveclass.entity.JoinRoomResult;
import com.cytato.liveclass.entity.PublicEnum;
import com.cytato.liveclass.entity.UploadLogFileInfo;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.interfaces.notify.CloudConfigManagerNotify;
import com.cytato.liveclass.interfaces.notify.ReplayWrapperNotify;
import com.cytato.liveclass.interfaces.notify.StateChangedNotify;
import com.cytato.liveclass.interfaces.webview.ChatPageNotifyIterface;
import com.cytato.liveclass.manager.CloudConfigManager;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.MsgChannelManager;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.manager.RequestManager;
import com.cytato.liveclass.request.HttpRequestManager;
import com.cytato.liveclass.ui.dialog.PopChatInPutDialog;
import com.cytato.liveclass.ui.dialog.PopOkCancelFragmentDialog;
import com.cytato.liveclass.ui.dialog.PopTipFragmentDialog;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.Json;
import com.cytato.liveclass.utils.PopupWindow7Utils;
import com.cytato.liveclass.utils.ScreenUtils;
import com.cytato.liveclass.utils.TimeUtils;
import com.cytato.liveclass.utils.UrlConfig;
import com.cytato.liveclass.widget.CustomExoPlayerView;
import com.cytato.liveclass.widget.CustomWebView;
import com.cytato.liveclass.widget.ImageWatcher;
import com.cytato.liveclass.wrapper.ChatViewWrapper;
import com.cytato.liveclass.wrapper.MsgChannelWrapper;
import com.cytato.liveclass.wrapper.ReplayWrapper;
import com.cytato.liveclass.wrapper.StateControlWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * 课后视频播放界面
 */
public class PlayBackVideoActivity extends BaseActivity implements BaseActivity.IPermissionDone {

    private static final String TAG = "PlayBackVideoActivity";
    /**
     * Filled in onCreate and then copied into LiveClassManager; initModules, initMsgChannel and
     * ifReplayAllowed read this field, while most other methods read the copy held by
     * LiveClassManager.
     */
    private WCRClassJoinInfo joinRoomInfo;

    //直播控制相关
    MsgChannelWrapper msgWrapper;
    /**
     * Created on the first initStateWrapper call and reused after that; processCmdMsgs hands it
     * the class start, end, online count and teacher state commands.
     */
    StateControlWrapper stateWrapper;
    /**
     * Stays null until initChatPage runs after the cloud config succeeds, which is why sendChatMsg
     * and the callbacks null-check it.
     */
    ChatViewWrapper chatWrapper;
    /**
     * Stays null until initReplayModule runs after the cloud config succeeds, so onResume, onStop,
     * switchLine and onDestroy all check it first.
     */
    ReplayWrapper replayWrapper;

    /**
     * Rebuilt on every initStateWrapper call and passed to stateWrapper.init, so the wrapper
     * reports to whichever instance was built last.
     */
    StateChangedNotify stateNotifyListener; //状态变化的回调

    /**
     * The delayed hide in showOrHideTitleBar captures this value and hides the bar only if it is
     * unchanged five seconds later, so any toggle in the meantime cancels that hide.
     */
    private long indexTitleBarDisplay = 0L;  //当前显示的信息条索引
    private long indexReplayBar = 0; //当前回放操作条计数,当显示一个回放条之后，计数+1，有操作时，也+1，进行更新，发现索引有变化，则当前回放条已经被更新，该条不隐藏

    @BindView(R.id.title_layout_main)
    View mLayoutTitleBar ;
    @BindView(R.id.image_view_hookv)
    ImageView         mImgHookv          ;
    @BindView(R.id.image_view_chat_tag)
    ImageView         mImageViewChatTag  ;
    @BindView(R.id.layout_all)
    FrameLayout       mFlAreaAll         ;
    @BindView(R.id.text_view_teacher_name)
    TextView          mTVTeacherName     ;
    @BindView(R.id.webview_chat)
    CustomWebView     mChatWebView       ;
    @BindView(R.id.image_view_no_teacher_tag)
    ImageView         mImageViewNoTeacherTag;
    @BindView(R.id.chronometerTime)
    Chronometer       mChronometerTime   ;
    //视频播放打开始的信息
    @BindView(R.id.layout_main_course_info)
    FrameLayout       coursePrepareLayout ;
    @BindView(R.id.course_time)
    TextView          courseTimeTV ;

    @BindView(R.id.course_title)
    TextView          courseTitleTV ;
    @BindView(R.id.text_view_prepare)
    TextView          mTextViewPrepare ;
    @BindView(R.id.replay_prepare_play_btn)
    ImageView         prepareReplayIV ;

    @BindView(R.id.prepare_prompt_label)
    TextView          prepareHintTV ;

    @BindView(R.id.replay_prepare_start_icon)
    ImageView         prepareIconIV ;

    @BindView(R.id.text_view_image_chat_count)
    TextView          mTvNumber          ;

    @BindView(R.id.image_login_student_num)
    TextView          mTVNoticeBar       ;

    @BindView(R.id.image_logout_imageview)
    ImageView         backBtn;

    /**
     * Shown only when initReplayModule is called with false; the shown code passes only true, so
     * this view stays hidden.
     */
    @BindView(R.id.replay_video_view_old)
    CustomExoPlayerView replayVideoViewOld;          //旧解码器

    /**
     * Made visible and handed to ReplayWrapper.init when initReplayModule is called with true.
     */
    @BindView(R.id.replay_video_view_new)
    CustomExoPlayerView replayVideoViewNew;          //新解码器

    @BindView(R.id.layout_text_view_waitting)
    TextView          replayHintIV ;

    /**
     * Tapping this container goes through screenOnClicked and toggles both bars.
     */
    @BindView(R.id.layout_bottom_control)
    FrameLayout replayBarContainer;          //回放控制条容器

    @BindView(R.id.replay_control_bar)
    LinearLayout replayBarLayout;   //底部容器，包括状态图标和进度条

    @BindView(R.id.replay_start_btn)
    ImageView replayStartIV;    //回放控制条回放开始按钮

    @BindView(R.id.replay_process_text)
    TextView replayTimeTV;    //底部当前播放时间

    @BindView(R.id.replay_process_total_time_text)
    TextView replayTimeTotalTV; //整体播放时间

    /**
     * Handed to ReplayWrapper.init along with the start button and the two time labels, so the
     * wrapper updates them during playback.
     */
    @BindView(R.id.replay_process_seekBar)
    SeekBar replayProcessSeekBar;//拖动条
    /**
     * 选择线路
     */
    @BindView(R.id.imagew_select_lines)
    LinearLayout rlSelectLines;

    @BindView(R.id.text_view_select_lines)
    TextView textViewSelectLines;

    /**
     * Filled by the stream listener while isActivityPause is true, then drained in arrival order
     * and cleared in onResume.
     */
    private ArrayList<String> cachedCmdMsgs = new ArrayList<>();

    /**
     * Registered under the "Stream" key in initMsgChannel and unregistered under the same key in
     * onDestroy.
     */
    MsgChannelManager.RecvListener mStreamListener;

    /**
     * Set true in onStop and false in onResume; it decides whether commands are queued and whether
     * toasts and dialogs are shown.
     */
    private boolean isActivityPause;

    /**
     * Built on the first tap of the lines selector and reused for every later tap.
     */
    private PopupWindow mSelectLinesPop;
    /**
     * Holds the line urls given in setVideoLinesInfo; a tap on a row reports the row position,
     * which switchLine uses as an index into replayLinesList.
     */
    private SelectLinesAdapter mSelectAdapter = new SelectLinesAdapter();
    /**
     * Recomputed every time the popup is shown, so it follows the current screen size.
     */
    private int offsetDx = 0;

    /**
     * Filled from the cloud config in the same order as the adapter rows, so an adapter position
     * is a valid index here.
     */
    private List<String> replayLinesList = new ArrayList<>();
    /**
     * Index of the line last chosen; it starts at 0 and is sent as the "from" line when a switch
     * is reported.
     */
    private int currentLinePos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 无title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //应用运行时，保持屏幕高亮，不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to come before any content view is set, so the window setup
        // runs ahead of super.onCreate.
        super.onCreate(savedInstanceState);
        // Binding needs the inflated layout, so it runs after super.onCreate.
        ButterKnife.bind(this);

        // After a process or configuration recreation the saved state is used first, so the class
        // keeps the same join info.
        if (savedInstanceState != null){
            joinRoomInfo = (WCRClassJoinInfo) savedInstanceState.getSerializable("joinInfo");
            FileLoger.Log(TAG,"PlayBackVideoActivity onCreate savedInstanceState is not null!");
        } else {
            // On a first launch the intent has to carry a serializable "joinInfo" extra;
            // getExtras() is read without a null check.
            joinRoomInfo = (WCRClassJoinInfo) getIntent().getExtras().getSerializable("joinInfo");
            FileLoger.Log(TAG,"PlayBackVideoActivity onCreate savedInstanceState is null!");
        }

        // Asks for storage write access under request code 10000; the result comes back through
        // doSuccess or doFailed.
        if(requestPermissions(10000,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.rationale_log_file)) {
            FileLoger.Log(TAG, "onCreate");
        }

        //设置进入课堂信息
        LiveClassManager.getInstance().setClassInfo(joinRoomInfo);

        //获取云端配置信息,地址、上传路径等
        initCloudConfigManagerNotify();

        //开始事件上报
        ReportManager.reportJoinRoomEvent();

        // initView only fills in text and timers; the wrappers wait for the cloud config callback.
        initView();
    }

    /**
     * Reads the join info from LiveClassManager, so it depends on setClassInfo having run in
     * onCreate; with no info the activity finishes.
     */
    private void initView() {
        WCRClassJoinInfo joinInfo = LiveClassManager.getInstance().getClassInfo();
        if (joinInfo == null) {
            FileLoger.Log(TAG, "initView error joinInfo is null");
            finish();
            return;
        }
        //解析课堂信息
        String courseTitle = joinInfo.getClassInfo().getClassTitle();
        String teacherName = joinInfo.getClassInfo().getTeacherName();

        //显示课堂时间
        displayClassTime(joinInfo);

        // The teacher name is set without an empty check, while the course title is only set when
        // it is non-empty.
        mTVTeacherName.setText(teacherName);
        prepareHintTV.setText(getResources().getString(R.string.class_ongoing_desc));

        if (!TextUtils.isEmpty(courseTitle)) {
            courseTitleTV.setText("已下课 | " + courseTitle);
        }
        //5秒后隐藏标题栏
        mFlAreaAll.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This first hide does not compare indexTitleBarDisplay, so it runs five seconds
                // after creation even if the user has tapped in between.
                mLayoutTitleBar.setVisibility(View.GONE);
            }
        }, 5*1000);

        //设置点播提示
        mTextViewPrepare.setText(getResources().getString(R.string.fc_replay_vedio_buffer_text));
    }

    @Override
    protected void onResume() {
        // Cleared before the cache is drained, so processCmdMsgs sees the activity as running and
        // shows its dialogs.
        super.onResume();
        isActivityPause = false;

        // Resumes playback that onStop paused; before the cloud config arrives there is no wrapper
        // yet, and nothing happens.
        if (replayWrapper != null){
            replayWrapper.recoverPlay();
        }
        // Commands collected while stopped are handled now, in arrival order.
        for (String cmd : cachedCmdMsgs) {
            processCmdMsgs(cmd);
        }
        cachedCmdMsgs.clear();
        FileLoger.Log(TAG,"onResume");
    }

    @Override
    protected void onStop() {
        // Setting the flag here makes the stream listener queue commands until the next onResume.
        super.onStop();
        isActivityPause = true;
        if (replayWrapper != null) {
            replayWrapper.pausePlay();
        }
        FileLoger.Log(TAG, "onStop");
    }

    /**
     * 发送聊天消息处理
     */
    @OnClick(R.id.image_view_chat_tag)
    public void sendMessage() {
        // The dialog rejects empty text with a toast, and sendChatMsg checks again, so empty
        // messages never reach chatWrapper.
        PopChatInPutDialog dialog = new PopChatInPutDialog();
        dialog.setResultLister(new PopChatInPutDialog.OnOkCancelSelResultListener() {
            @Override
            public void sendMessage(String message) {
                if (!TextUtils.isEmpty(message)) {
                    sendChatMsg(message);
                } else {
                    showToast(R.string.fc_cannotsend_empty_text);
                }
            }
        });

        dialog.show(getSupportFragmentManager(),"sendMsgDialog");
    }

    /**
     * 点击屏幕处理
     */
    @OnClick(R.id.layout_all)
    public void screenOnClicked() {
        // Each bar toggles on its own, so if one is showing and the other is hidden a tap swaps
        // them instead of showing both.
        showOrHideTitleBar();
        showOrHideReplayBar();
    }

    @OnClick(R.id.replay_video_view_old)
    public void screenAllOnClicked() {
        showOrHideTitleBar();
        showOrHideReplayBar();
    }

    @OnClick(R.id.imagew_select_lines)
    public void showSelectLinesPrompt() {
        // The popup and its list are built only once; later taps reuse them and only refresh the
        // offset.
        if (mSelectLinesPop == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.popup_window_select_lines_layout, null);
            mSelectLinesPop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT, true);
            // Focusable and outside-touchable together with a non-null background lets a tap
            // outside close the popup, including on older Android releases that need a background
            // for that.
            mSelectLinesPop.setOutsideTouchable(true);

            mSelectLinesPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            RecyclerView selectLinesRecycler = contentView.findViewById(R.id.recycler_view_lines);
            selectLinesRecycler.setLayoutManager(new LinearLayoutManager(this));

            mSelectAdapter.setOnItemClickListener(new SelectLinesAdapter.ItemClickListener() {
                @Override
                public void OnItemClick(String url, int position) {
                    // The row position is passed straight through as the line index, and the label
                    // shows it counted from 1, so position 0 reads "线路1".
                    switchLine(position);
                    if (textViewSelectLines != null) {
                    textViewSelectLines.setText("线路"+(position+1));
                    }
                    // Closes the popup after the pick so the next tap on the selector opens it
                    // fresh.
                    if (mSelectLinesPop.isShowing()) {
                        mSelectLinesPop.dismiss();
                    }
                }
            });
            selectLinesRecycler.setAdapter(mSelectAdapter);
        }
        // Measured again on each show, so the offset keeps up with any screen change since the
        // last tap.
        offsetDx = calculatedPopWindowOffset(mSelectLinesPop.getContentView());

        // Anchored to the lines label, with the computed x offset less 60 and a y offset of 10.
        PopupWindow7Utils.showAtLocation(mSelectLinesPop, textViewSelectLines, offsetDx - 60, 10);
    }

    /**
     * 确定popwindow的偏移量,以屏幕宽高中的较大值为宽度，保证横屏切换时候，popwindow显示的位置不变
     *
     * @param view popwindow的内容视图
     */
    private int calculatedPopWindowOffset(View view) {
        // Measuring with UNSPECIFIED gives the content's natural width before the popup has ever
        // been laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec
                (0,View.MeasureSpec.UNSPECIFIED));
        int popWidth = view.getMeasuredWidth();   //获取测量后的宽度

        int width = ScreenUtils.getScreenWidth(this);
        int height = ScreenUtils.getScreenHeight(this);
        // The larger side is used so the result does not depend on orientation; for example, a
        // 1080 by 1920 screen and a 300-pixel-wide popup give 1920 - 300 = 1620 either way.
        return (width <= height ? height : width) - popWidth;
    }

    /**
     * 显示或隐藏标题栏
     */
    private void showOrHideTitleBar() {
        // The count is raised before the visibility check, so a tap that hides the bar also
        // cancels any pending hide.
        indexTitleBarDisplay = indexTitleBarDisplay + 1;
        if (mLayoutTitleBar.getVisibility() == View.GONE) {
            mLayoutTitleBar.setVisibility(View.VISIBLE);
            // A final copy of the count is captured so the runnable can tell whether another
            // toggle came after it.
            final long clickIndex = indexTitleBarDisplay;
            mFlAreaAll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //有新的操作，则不隐藏
                    if (clickIndex == indexTitleBarDisplay) {
                        mLayoutTitleBar.setVisibility(View.GONE);
                    }
                }
            }, 5 * 1000);
        } else {
            mLayoutTitleBar.setVisibility(View.GONE);
        }
    }

    /**
     * Same toggle and five-second auto-hide as the title bar, but counted in indexReplayBar so the
     * two bars time out on their own.
     */
    private void showOrHideReplayBar() {
        indexReplayBar ++;
        if (replayBarLayout.getVisibility() == View.GONE) {
            replayBarLayout.setVisibility(View.VISIBLE);
            final long clickIndex = indexReplayBar;
            mFlAreaAll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //有新的操作，则不隐藏
                    if (clickIndex == indexReplayBar) {
                        replayBarLayout.setVisibility(View.GONE);
                    }
                }
            }, 5 * 1000);
        } else {
            replayBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 发送聊天消息
     */
    public void sendChatMsg(String chatText) {
        // Also guards callers other than the input dialog, since this method is public.
        if (TextUtils.isEmpty(chatText)) {
            showToast(R.string.fc_cannotsend_empty_text);
            return;
        }
        if (chatWrapper != null) {
            chatWrapper.sendChatMsg(chatText);
        }
    }

    /**
     * The callback runs all the heavy setup, so modules and replay exist only after a successful
     * config fetch; a failure leaves the screen with just its static info.
     */
    private void initCloudConfigManagerNotify() {
        CloudConfigManagerNotify notify = new CloudConfigManagerNotify() {
            @Override
            public void onGetConfigResult(boolean success, String errorMsg) {
                if (success) {
                    //获取线路信息
                    String replayLines = CloudConfigManager.getInstance().getRoomLevelConfig().getData().getVodUrls();
                    //云端获取回放点播地址
                    replayLinesList= Arrays.asList(replayLines.split(";"));
                    if (replayLinesList.size() == 0) {
                        FileLoger.Log(TAG, "get cloud config replayLinesList  size 0");
                    }

                    // With one line or fewer the selector is hidden, but the adapter still gets
                    // the list.
                    setVideoLinesInfo(replayLinesList);

                    Log.d(TAG, "replayLinesList:"+replayLines);
                    FileLoger.Log(TAG, "replayLinesList:"+replayLines);
                    //初始化模块
                    initModules();
                    //请求上传日志文件信息
                    requestUploadLogFileInfo();
                    FileLoger.Log(TAG, "get cloud config success");
                    //初始化回播模块
                    initReplayModule(true);
                } else {
                    FileLoger.Log("error", "get cloud config failed" + errorMsg);
                    ReportManager.reportError("common", "5", errorMsg, "", "");
                    WCRClassJoinInfo joinInfo = LiveClassManager.getInstance().getClassInfo();
                    // On failure the join result is reported as failed and no module is built, so
                    // nothing plays.
                    ReportManager.reportJoinRoomRet(joinInfo.getUser().getUserId(), joinInfo.getClassInfo().getClassID(), joinInfo.getClassInfo().getInstitutionID(), 1004, "get cloud address failed");
                }
            }
        };
        // With no join info no config is requested, so the callback never runs and nothing past
        // initView is set up.
        WCRClassJoinInfo joinInfo = LiveClassManager.getInstance().getClassInfo();
        if (joinInfo != null) {
            String realClassID = joinInfo.getClassInfo().getRealClassID();
            CloudConfigManager.getInstance().getCloundConfig(realClassID, notify);
        } else {
            ReportManager.reportError("common", "4", "joininfo is null", "", "");
        }
    }

    /**
     * 初始化各模块
     */
    private void initModules() {
        // Uses this activity's field rather than the LiveClassManager copy.
        ReportManager.reportWhenJoinRoom(joinRoomInfo);
        //初始化消息通道
        initMsgChannel();
        //初始化聊天页面
        initChatPage();
        //初始化状态包装器
        initStateWrapper();

        initImageWatcher();
    }

    private void initMsgChannel() {

        // The listener and wrapper are made only once, so calling this again does not register a
        // second listener; enterRoom still runs on every call.
        if (msgWrapper == null) {
            //注册房间流监听
            initStreamListener();
            MsgChannelManager.getInstance().registeMsgListener("Stream", mStreamListener);
            msgWrapper = new MsgChannelWrapper();
        }

        // chatWrapper.enterRoom runs whether the join succeeded or not; only the toast depends on
        // the result.
        msgWrapper.enterRoom(getApplicationContext(), joinRoomInfo, mChatWebView, new MsgChannelWrapper.joinResultListener() {
            @Override
            public void OnResult(boolean isSuccess) {
                if (chatWrapper != null) {
                    chatWrapper.enterRoom();
                }

                if (!isSuccess) {
                    //进入channel失败提示
                    showToast(R.string.fc_channel_enter_failed_text);
                }
            }
        });
    }

    /**
     * The listener decides at arrival time whether to queue or handle a command, based on
     * isActivityPause.
     */
    private void initStreamListener() {
        mStreamListener = new MsgChannelManager.RecvListener() {
            @Override
            public void onReceive(String cmd) {
                Logger.d(cmd);
                //把消息缓存
                if (cachedCmdMsgs != null && isActivityPause) {
                    cachedCmdMsgs.add(cmd);
                } else {
                    processCmdMsgs(cmd);
                }
            }
        };
    }

    /**
     * The wrapper is reused but gets a fresh notify listener each time this runs.
     */
    private void initStateWrapper() {
        if (stateWrapper == null) {
            stateWrapper = new StateControlWrapper();
        }
        initStateNotifyListener();
        stateWrapper.init(this, stateNotifyListener);

        //显示网络切换提示
        if (stateWrapper.getNetState() == PublicEnum.NetState.DATA) {
            displayNetworkFlowTip();
        }
    }

    /**
     * 回调监听
     */
    private void initStateNotifyListener() {
        stateNotifyListener = new StateChangedNotify() {

            @Override
            public void classStart(String actualStartClassTime) {
                // Writes the actual start time into the shared class info in LiveClassManager
                // before the chat page is told about it.
                LiveClassManager.getInstance().getClassInfo().getClassInfo().setActualStartClassTime(actualStartClassTime);
                if (chatWrapper != null) {
                    chatWrapper.classStateChangedTip("start", actualStartClassTime);
                }
            }

            @Override
            public void classEnd(String actualEndClassTime) {
                // Same as classStart, for the actual end time.
                LiveClassManager.getInstance().getClassInfo().getClassInfo().setActualEndClassTime(actualEndClassTime);
                if (chatWrapper != null) {
                    chatWrapper.classStateChangedTip("end", actualEndClassTime);
                }
            }

            @Override
            public void classStateChanged(ClassStatus classState) {
                //页面上改变下状态提示,点击后开始预加载
                if (classState == ClassStatus.CLASS_OVER) {
                    if (replayWrapper != null) {
                        replayWrapper.startPrepareForReplay(new ReplayWrapperNotify() {
                            @Override
                            public void replayPrepareReady() {
                                //准备好后，显示准备图标
                                replayReadyDisplayView();
                            }

                            @Override
                            public void replayVedioNotExist() {
                               //点播地址不存在
                                showToast(R.string.fc_replay_address_invalide_text);
                            }

                            @Override
                            public void replayVedioReadyOnServer() {
                                //点播已生成，需等待
                                showToast(R.string.fc_replay_vedio_buffer_text);
                            }

                            @Override
                            public void replayStart() {
                                setCoursePrepareLayout(false);
                                //已经开始回播
                            }

                            @Override
                            public void replayErrorHappend() {
                                //回放异常
                                popReplayErrorTip();
                            }
                        }, true);
                    }
                }
            }

            @Override
            public void netStateChanged(PublicEnum.NetState netState) {

                // On mobile data the reconnect toast appears only when the previous state was OFF
                // and the screen is running; the data-usage dialog is offered on every switch to
                // data.
                if (netState == PublicEnum.NetState.DATA) {

                    if (stateWrapper != null && stateWrapper.getNetStateFore() == PublicEnum.NetState.OFF && !PlayBackVideoActivity.this.isActivityPause()) {
                        showToast(R.string.fc_net_reconnect_hint_text);

                    }
                    //流量提示
                    //显示网络切换提示
                    displayNetworkFlowTip();
                    //上报配置信息
                    ReportManager.reportMediaDevice();
                } else if (netState == PublicEnum.NetState.OFF) {
                    // Losing the network shows a toast only while running, but is always logged.
                    if(!PlayBackVideoActivity.this.isActivityPause()) {
                        showToast(R.string.fc_net_disconnect_hint_text);

                    }
                    FileLoger.Log(TAG, "net state changed:Off");
                } else if (netState == PublicEnum.NetState.WIFI) {
                    // Same reconnect rule as for data, but no data-usage dialog on WiFi.
                    if (stateWrapper != null && stateWrapper.getNetStateFore() == PublicEnum.NetState.OFF && !PlayBackVideoActivity.this.isActivityPause()) {
                        showToast(R.string.fc_net_reconnect_hint_text);
                    }
                    FileLoger.Log(TAG, "net state changed:WIFI");

                    //上报配置信息
                    ReportManager.reportMediaDevice();
                }

                //通知点播网络状态改变
                boolean netAvailable = netState != PublicEnum.NetState.OFF;
                // netAvailable is true whenever the new state is anything other than OFF, that is,
                // while some network is up.
                if (replayWrapper != null) {
                    // The wrapper hears of every change, including when the screen is stopped.
                    replayWrapper.netStateChanged(netAvailable);
                }
            }

            @Override
            public void onlineCountChanged(int onlineCount) {

                // Formats the count with Locale.CHINESE and wraps it in brackets, so 25 shows as
                // "(25 人)".
                String number = String.format(Locale.CHINESE,"%d 人",onlineCount);
                mTvNumber.setText("(" + number + ")");
            }

            @Override
            public void teacherLogStateChanged(boolean online) {
            }
        };
    }

    /**
     * Shows the overlay with its play image and the ready hint; playback starts only after the
     * user taps.
     */
    private void replayReadyDisplayView() {
        FileLoger.Log(TAG, "replayReadyDisplayView");

        coursePrepareLayout.setVisibility(View.VISIBLE);
        prepareReplayIV.setVisibility(View.VISIBLE);

        prepareHintTV.setText(R.string.fc_replay_ready_text);

        // The click listener sits on the start icon rather than on the play image made visible
        // above.
        prepareIconIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                coursePrepareLayout.setVisibility(View.GONE);
                mImageViewNoTeacherTag.setVisibility(View.GONE);
                // replayWrapper is set here, because this method runs only from ReplayWrapper
                // callbacks.
                replayWrapper.startPlayFromOut();
                FileLoger.Log(TAG, "click start replay button");

            }
        });
    }

    /**
     * Reads the "api" field to route a command; malformed JSON leaves api empty, so no branch
     * matches and the command is only logged.
     */
    private void processCmdMsgs(String cmd) {
        FileLoger.Log(TAG, cmd);
        Log.e("processCmdMsgs", cmd);

        String api = "";
        try {
            JSONObject jsonObject = new JSONObject(cmd);
            api = jsonObject.optString("api");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //开课、下课
        if ("startclass".equals(api) || "endclass".equals(api) || "onlinecount".equals(api) || "teacherstate".equals(api)) {
            // The four state commands go to stateWrapper with both the api name and the full raw
            // text.
            stateWrapper.processMessages(api, cmd);
        } else if ("forceexit".equals(api)) {   //强制退出
            // A forceexit that arrives while stopped is queued, and because onResume clears the
            // flag before draining, it still brings up the dialog on return.
            if (!isActivityPause()) {
                PopTipFragmentDialog dialog = new PopTipFragmentDialog();
                dialog.setConfirmListener(new PopTipFragmentDialog.OnUserClickListener() {
                    @Override
                    public void onUserClickTipButton() {
                        finish();
                    }
                });
                // Not cancelable, so the only way out is the button, which finishes the activity.
                dialog.setCancelable(false);
                dialog.setHitText(getResources().getString(R.string.fc_force_exit_text));
                dialog.show(getSupportFragmentManager(),"forceexit");
            }

        }
    }

    /**
     * A new wrapper is made on each call, replacing any earlier one.
     */
    private void initChatPage() {
        chatWrapper = new ChatViewWrapper();

        chatWrapper.init(getApplicationContext(), mChatWebView, new ChatPageNotifyIterface() {
            @Override
            public void loginStateChanged(int newState) {
                ReportManager.reportTipInfo("5",  String.format(Locale.ENGLISH,"state-%d", newState));
            }

            @Override
            public void noticeNotify(String notice) {
                mTVNoticeBar.setText(notice);
            }

            @Override
            public void unspeakState(boolean run) {
                // When speaking is allowed the chat button is hidden, and it is shown when
                // speaking is blocked.
                if (run) {   //可以说话
                    mImageViewChatTag.setVisibility(View.GONE);
                } else { // 不可以说话
                    mImageViewChatTag.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClickPicture(String url) {
                // Images tapped in the chat open over the hook image view; vImageWatcher is set up
                // in initModules, after this page.
                showChatImageMessage(mImgHookv, url);
            }
        });
    }

    private void initReplayModule(boolean isNew) {
        // A fresh wrapper replaces any earlier one each time this runs.
        replayWrapper = new ReplayWrapper();
        replayWrapper.setNew(isNew);

        CustomExoPlayerView playerView;
        // Only the chosen player view is visible; the other is set to GONE so it takes no space.
        if (isNew) {
            replayVideoViewNew.setVisibility(View.VISIBLE);
            replayVideoViewOld.setVisibility(View.GONE);
            playerView = replayVideoViewNew;
        } else {
            replayVideoViewNew.setVisibility(View.GONE);
            replayVideoViewOld.setVisibility(View.VISIBLE);
            playerView = replayVideoViewOld;
        }

        //回播模块初始化
        replayWrapper.init(getApplicationContext(), playerView,
                replayBarLayout, replayStartIV,replayTimeTV, replayProcessSeekBar, replayTimeTotalTV);

        //开始加载所需回播内容
        replayWrapper.startPrepareForReplay(new ReplayWrapperNotify() {
            // These callbacks update the overlay hint in place, while the CLASS_OVER path shows
            // toasts.
            @Override
            public void replayPrepareReady() {
                //准备好后，显示准备图标
                replayReadyDisplayView();
            }

            @Override
            public void replayVedioNotExist() {
                //点播地址不存在
                setPrepareHintText(R.string.fc_replay_address_invalide_text);
            }

            @Override
            public void replayVedioReadyOnServer() {
                //点播已生成，需等待
                setPrepareHintText(R.string.fc_replay_vedio_buffer_text);
            }

            @Override
            public void replayStart() {
                //已经开始回播
                setCoursePrepareLayout(false);
            }

            @Override
            public void replayErrorHappend() {
                //回放异常
                popReplayErrorTip();
            }
        }, false);

        //设置监听,将点播解码器产生的错误回调出来
        replayWrapper.setOnPrepareListener(new ReplayWrapper.OnPrepareErrorListener() {
            @Override
            public void onPrepareError(boolean hasError) {
                // On a decoder error the overlay stays up without its play image; otherwise the
                // overlay is hidden and the play image is set visible.
                if (hasError) { //提示回放失败
                    setPrepareHintText(R.string.fc_replay_address_invalide_text);
                    coursePrepareLayout.setVisibility(View.VISIBLE);
                    prepareReplayIV.setVisibility(View.GONE);
                } else {
                    setPrepareHintText(R.string.fc_replay_ready_text);
                    prepareReplayIV.setVisibility(View.VISIBLE);
                    coursePrepareLayout.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * Null-checked since the wrapper callbacks may call it at any time.
     */
    public void setPrepareHintText(int id) {
        if (prepareHintTV != null) {
            prepareHintTV.setText(id);
        }
    }

    /**
     * 显示图片
     */
    public void showChatImageMessage(ImageView thumbView,String url) {
        // ImageWatcher takes parallel lists of thumbs and urls; here each holds one item, so only
        // the tapped picture is shown.
        List<ImageView> thumbViewList = new ArrayList<>();
        thumbViewList.add(thumbView);
        List<String> urlList = new ArrayList<>();
        urlList.add(url);
        vImageWatcher.show(thumbView, thumbViewList, urlList);
    }

    /**
     * Null until initImageWatcher runs inside initModules.
     */
    ImageWatcher vImageWatcher;

    private void initImageWatcher() {
        // Picasso results are passed to the watcher's callback: loaded bitmaps go to
        // onResourceReady, failures to onLoadFailed, and the start to onLoadStarted.
        vImageWatcher = ImageWatcher.Helper.with(this)
                .setErrorImageRes(R.mipmap.error_picture) // 配置error图标
                .setLoader(new ImageWatcher.Loader() {    // 配置图片加载
                    @Override
                    public void load(Context context, String url, final ImageWatcher.LoadCallback lc) {
                        Picasso.with(context)
                            .load(url)
                            .into(new Target() {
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
     * Posts the user id both as uid and guid, along with the institution and real class ids;
     * joinInfo is read without a null check, and this runs only after a successful config.
     */
    private void requestUploadLogFileInfo() {

        WCRClassJoinInfo joinInfo = LiveClassManager.getInstance().getClassInfo();
        Map<String, String> params = new HashMap<>();
        params.put("uid", joinInfo.getUser().getUserId());
        params.put("classtype",  "1000");
        params.put("guid", joinInfo.getUser().getUserId());
        params.put("instid", joinInfo.getClassInfo().getInstitutionID());
        params.put("lesson_id", joinInfo.getClassInfo().getRealClassID());

        RequestManager.executeRequest(Request.Method.POST, UrlConfig.FC_UPLOAD_LOG_FILE, UploadLogFileInfo.class, params,
                new Response.Listener<UploadLogFileInfo>() {
                    @Override
                    public void onResponse(UploadLogFileInfo response) {
                        // Stored in LiveClassManager so other code can read the upload details
                        // later; a failure is only logged.
                        LiveClassManager.getInstance().setUploadLogFileInfo(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "onResponse: UPLOAD FILE PATH GET FAILURE "+ error.getMessage() );
                    }
                }, this);
    }

    @Override
    public void onDestroy() {
        // The listener is removed first so no command reaches a screen that is being torn down,
        // then the channel, state and replay wrappers are released.
        super.onDestroy();
        // The channel outlives this screen, so its listener must not keep collecting commands here.
        if (mStreamListener != null) {
            MsgChannelManager.getInstance().unRegisteMsgListener("Stream", mStreamListener);
        }
        //释放系统资源
        if (msgWrapper != null) {
            msgWrapper.leaveRoom();
        }
        //释放系统资源
        if (stateWrapper != null) {
            stateWrapper.uninit();
        }
        //释放Replay资源
        if (replayWrapper != null) {
            replayWrapper.uninit();
        }
    }

    @Override
    public void doSuccess(int requestCode, String[] permission) {
        FileLoger.Log(TAG, "file log success");
    }

    @Override
    public void doFailed(int requestCode, String[] permission) {

    }


    @Override
    protected int getLayoutResource() {
        // Supplies the replay layout to BaseActivity.
        return R.layout.activity_replay_video_layout;
    }

    @OnClick(R.id.image_logout_imageview)
    public void titleBarBackClicked() {
        // The back icon uses the same confirm-to-leave dialog as the system back key.
        exitClassRoomTip();
    }

    public void setCoursePrepareLayout(boolean setVisible) {
        // The view may not be bound when a callback comes early, so nothing happens then.
        if (coursePrepareLayout == null) {
            return;
        }
        if (setVisible) {
            coursePrepareLayout.setVisibility(View.VISIBLE);
            mImageViewNoTeacherTag.setVisibility(View.VISIBLE);

        } else {
            coursePrepareLayout.setVisibility(View.GONE);
            mImageViewNoTeacherTag.setVisibility(View.GONE);
        }
    }

    /**
     * Always shows the short toast, whether or not the activity is stopped.
     */
    private void showToast(int msgResId) {
        Toast.makeText(this,getResources().getString(msgResId), Toast.LENGTH_SHORT).show();
    }

    public boolean isActivityPause() {
        return isActivityPause;
    }

    public void displayNetworkFlowTip() {
        // Skips the dialog when the inherited isStop flag is set, so no fragment transaction runs
        // while stopped.
        if (isStop) {
            return;
        }

        PopOkCancelFragmentDialog flowDialog = new PopOkCancelFragmentDialog();
        flowDialog.setResultLister(new PopOkCancelFragmentDialog.OnOkCancelSelResultListener() {
            @Override
            public void onOkCancelSelect(boolean select) {
                // The OK button carries the stop-playing title, so choosing it finishes the
                // activity; the cancel button keeps playing.
                if (select) {
                    finish();
                }
            }
        });
        flowDialog.setHitText(getString(R.string.fc_data_net_tip_text));
        flowDialog.setCancelTitle(getString(R.string.fc_continue_play_text));
        flowDialog.setOkTitle(getString(R.string.fc_stop_play_text));
        flowDialog.show(getSupportFragmentManager(),"EditNameDialog");
    }

    public void updateClassStartTime(String startTime) {
        if (!TextUtils.isEmpty(startTime)){
            // getMsgTimeSpan gives milliseconds, which are turned into whole seconds before the
            // timer starts.
            long elapsedMs = TimeUtils.getMsgTimeSpan(startTime);
            //启动计时器
            startClassTimer(elapsedMs/1000);
        }
    }

    private void startClassTimer(final long offsetSeconds) {
        // The tick listener is replaced and the base reset to now, so each call restarts the count
        // from offsetSeconds.
        mChronometerTime.stop();
        mChronometerTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Shown time is seconds since the base plus offsetSeconds. For example,
                // offsetSeconds 600 after 65 s gives 665, shown as "11 : 05".
                long currentTime = (SystemClock.elapsedRealtime() - mChronometerTime.getBase())/1000 + offsetSeconds;
                displayClassTime(currentTime);
            }
        });
        mChronometerTime.setBase(SystemClock.elapsedRealtime());
        mChronometerTime.start();
    }

    /**
     * Expects start and end as "date time" split by a space, with the date split by '-' and the
     * clock split by ':'; any missing part throws, is caught, and the label stays unchanged.
     */
    private void displayClassTime(WCRClassJoinInfo joinInfo) {
        String courseTime = "";
        try {
            String startTime =joinInfo.getClassInfo().getSchedualStartTime();
            String endTime =joinInfo.getClassInfo().getSchedualEndTime();
            List<String> startList = Arrays.asList(startTime.split(" "));
            List<String> endList = Arrays.asList(endTime.split(" "));
            String[] startDate=startList.get(0).split("-");
            String[] startClock=startList.get(1).split(":");
            String[] endClock=endList.get(1).split(":");
            // Builds a bracketed label with the year, month, day, start hour and minute, then the
            // end hour and minute; the end date is not used.
            courseTime="("+startDate[0]+"年"+startDate[1]+"月"+startDate[2]+"日"+" "+startClock[0]+":"+startClock[1]+"-"+endClock[0]+":"+endClock[1]+")";
            courseTimeTV.setText(courseTime);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "displayClassTime error---" );
        }
    }

    /**
     * Writes to the same label as the date overload above, so timer ticks overwrite the scheduled
     * time.
     */
    public void displayClassTime(long seconds) {
        if (seconds < 0) {
            courseTimeTV.setText("--:--:--");
            return;
        }
        // 3725 seconds give 62 minutes, hence hour 1, minute 2, second 5, shown as "01 : 02 : 05";
        // 65 seconds show as "01 : 05".
        long minute = seconds / 60;
        long hour = minute/60;
        minute = minute%60;
        long second = seconds%60;
        String timeText = "";
        if (hour < 1){
            timeText = String.format(Locale.ENGLISH,"%02d : %02d", minute,second);
        } else {
            timeText = String.format(Locale.ENGLISH,"%02d : %02d : %02d", hour, minute,second);
        }
        courseTimeTV.setText(timeText);
    }

    public void popReplayErrorTip() {
        // Skipped while stopped, so a replay error during a stop is not shown afterwards.
        if (!isActivityPause()) {
            PopTipFragmentDialog dialog = new PopTipFragmentDialog();
            dialog.setHitText(getResources().getString(R.string.fc_replay_error_happen_text));
            dialog.show(getSupportFragmentManager(),"poptip");
        }
    }

    private void exitClassRoomTip() {
        PopOkCancelFragmentDialog dialog = new PopOkCancelFragmentDialog();
        dialog.setResultLister(new PopOkCancelFragmentDialog.OnOkCancelSelResultListener() {
            @Override
            public void onOkCancelSelect(boolean select) {
                // The leave event is reported only on confirm, and before finish.
                if (select) {
                    ReportManager.reportLeaveRoomEvent();
                    finish();
                }
            }
        });
        dialog.setHitText(getString(R.string.fc_sure_to_leave_text));
        // Modal, so the player behind cannot be touched while the prompt is up.
        dialog.setModelDialog(true);
        dialog.show(getSupportFragmentManager(),"EditNameDialog");
    }

    /**
     * 切换线路，关闭当前播放器，获取线路，并重新打开播放器
     * @param linePosition //当前线路位置
     */
    private void switchLine(int linePosition) {
        //重新播放回放线路
        if (replayWrapper != null) {
            // The position comes from the adapter, which holds this same list, so it stays in
            // range.
            String line = replayLinesList.get(linePosition);
            Log.d(TAG, "switchLine -- "+line);
            //汇报线路切换
            ReportManager.reportReplayChangeLine(currentLinePos, linePosition,
                    replayLinesList.get(currentLinePos),
                    replayLinesList.get(linePosition));
            // Updated after the report so the report gets the old and new indexes and their urls.
            currentLinePos  = linePosition;

            replayWrapper.switchReplayLine(line);
        }
    }

    /**
     * 设置选择线路状态下信息
     *
     * @param linesList 视频线路参数
     */
    public void setVideoLinesInfo(List<String> linesList) {
        if (linesList.size() <= 1) {
            // INVISIBLE rather than GONE keeps the selector's space in the layout.
            rlSelectLines.setVisibility(View.INVISIBLE);
        } else {
            rlSelectLines.setVisibility(View.VISIBLE);
            // Called only when more than one line exists.
            mSelectAdapter.setCurrentVisible(true);
        }
        mSelectAdapter.setData(linesList);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the confirm dialog instead of closing right away.
        exitClassRoomTip();
    }

    private void ifReplayAllowed() {
        if (joinRoomInfo == null) {
            Logger.e("PlayBackVideoActivity joinRoomInfo is null");
            return;
        }

        HashMap<String,String> clazzInfo = new HashMap<>();
        // Sends the class id, not the real class id used elsewhere, as lesson_id.
        clazzInfo.put("lesson_id", joinRoomInfo.getClassInfo().getClassID());
        Log.d(TAG, "ifReplayAllowed lesson_id:" + joinRoomInfo.getClassInfo().getClassID()+ " url: "+UrlConfig.REPLAY_ALLOW);
        HttpRequestManager.requestManager.getReportClient().request(clazzInfo, UrlConfig.REPLAY_ALLOW, new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    String body = response.body().string();
                    Log.d(TAG, "ifReplayAllowed onResponse  "+body);
                    JoinRoomResult joinRoomResult = Json.get().toObject(body, JoinRoomResult.class);

                    // A status of "0" in the reply opens the time-out dialog, which ends the
                    // activity; any other reply or failure leaves playback alone.
                    if (joinRoomResult != null && "0".equals(joinRoomResult.getStatus())) {
                        showReplayTimeOut();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "ifReplayAllowed onFailure  ");
            }
        });
    }

    private void showReplayTimeOut() {
        PopTipFragmentDialog dialog = new PopTipFragmentDialog();
        dialog.setHitText(getResources().getString(R.string.fc_replay_authorize_is_time_out));
        // Not cancelable, so the activity can only be left through the button, which finishes it.
        dialog.setCancelable(false);
        dialog.setConfirmListener(new PopTipFragmentDialog.OnUserClickListener() {
            @Override
            public void onUserClickTipButton() {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(),"poptip");
    }
}
