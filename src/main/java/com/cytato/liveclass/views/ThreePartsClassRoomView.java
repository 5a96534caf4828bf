/*
 * Runs the live classroom screen for a presenter. It binds the layout's views and measures the
 * main video surface once, on its first layout pass. That geometry then sizes and places the chat
 * area, the PPT surface, the teacher video and the student's own video. The presenter calls the
 * interface methods to switch layouts and to update icons, the class timer, the member count, the
 * notice bar and the line list. Taps on chat, hand-up, hang-up and line selection are forwarded
 * back to the presenter, so setPresenter must run before the user can interact. Timed hides use
 * runnables posted to views, and counter fields make stale hides do nothing.
 */
package com.cytato.liveclass.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cytato.liveclass.R;
import com.cytato.liveclass.adapter.SelectLinesAdapter;
import com.cytato.liveclass.contract.ThreePartsClassRoomInterface;
import com.cytato.liveclass.entity.OnlineDocMsgNew;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.presenter.ThreePartsClassRoomPresenter;
import com.cytato.liveclass.ui.activity.ThreePartsClassRoomActivity;
import com.cytato.liveclass.ui.dialog.PopChatInPutDialog;
import com.cytato.liveclass.ui.dialog.PopOkCancelFragmentDialog;
import com.cytato.liveclass.ui.dialog.PopTipFragmentDialog;
import com.cytato.liveclass.utils.ClassStatus;
import com.cytato.liveclass.utils.DevicesUtils;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.ScreenUtils;
import com.cytato.liveclass.utils.TimeUtils;
import com.cytato.liveclass.widget.CustomWebView;
import com.cytato.liveclass.widget.LoadingView;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Locale;

/**
 * The view side of the classroom contract. It keeps the activity behind a SoftReference, and the
 * methods that check that reference return early once it has been cleared.
 */
public class ThreePartsClassRoomView implements ThreePartsClassRoomInterface.ViewInterface{

    private static final String TAG = "ThreePartsClassRoomView";
    /**
     * Soft reference to the hosting activity; it is read through get() on each use rather than
     * being cached.
     */
    private final SoftReference<ThreePartsClassRoomActivity> mActivity;
    /**
     * Null until setPresenter runs; click handlers and the hand-up animator listener call it
     * directly.
     */
    private ThreePartsClassRoomInterface.PresenterInterface mPresenter;
    /**
     * Title bar that is shown and hidden by taps on the root layout and hidden again by delayed
     * runnables.
     */
    @BindView(R.id.layout_title_bar)
    View mLayoutTitleBar;
    @BindView(R.id.layout_root)
    LinearLayout mLayoutAll;
    @BindView(R.id.fl_full_screen_loading)
    LinearLayout mFlFullScreenLoading;
    /**
     * Main video surface whose measured size and position drive every computed layout in this
     * class.
     */
    @BindView(R.id.sl_main_rtmpplay)
    SurfaceView mSurfaceViewMainArea;
    @BindView(R.id.chronometer_time)
    Chronometer mChronometerTime;
    @BindView(R.id.iv_ic_stream_device_status)
    ImageView mStreamDeviceStatusImg;
    @BindView(R.id.textView_select_lines)
    TextView textViewSelectLines;
    @BindView(R.id.frameLayout_play_loading)
    FrameLayout frameLayoutPlayLoading;
    @BindView(R.id.iv_ic_img_hook)
    ImageView imageViewHook;
    /**
     * PPT texture, sized to three quarters of the main area whenever it takes the main position.
     */
    @BindView(R.id.sl_ppt_zego)
    TextureView mSurfaceViewPPTZego;
    @BindView(R.id.sl_local_video)
    TextureView mSurfaceViewLocalVideo;
    @BindView(R.id.sl_teacher)
    TextureView mSurfaceViewTeacher;
    @BindView(R.id.layout_right_ppt)
    View mQuestionAll;
    @BindView(R.id.iv_chat_tag)
    ImageView mImageViewChatTag;
    /**
     * Hand-up view that receives each animated height through updateView while the hand-up
     * animation runs.
     */
    @BindView(R.id.iv_hand_up)
    LoadingView mImageHandUp;
    @BindView(R.id.fl_hand_up_pic_parent_layout)
    FrameLayout mFlHandupParentLayout;
    @BindView(R.id.tv_notice_title)
    TextView mTextViewNoticeBar;
    @BindView(R.id.tv_online_num_text)
    TextView mTextViewOnlineNum;
    @BindView(R.id.tv_promote_hint1)
    TextView mTextViewPrepareHint;
    @BindView(R.id.ic_hang_up)
    ImageView mImageViewHangUp;
    /**
     * Frame holding the student's own video; tapping it toggles the hang-up button.
     */
    @BindView(R.id.fl_zego_local_video)
    FrameLayout mFLLocalVideoArea;
    @BindView(R.id.fl_zego_ppt)
    FrameLayout mFlPPtArea;
    /**
     * Frame for the remote teacher's video, which is either full main size or a small tile on the
     * right.
     */
    @BindView(R.id.fl_remote_teacher_video)
    FrameLayout mFLRemoteTeacherVideeo;
    /**
     * Chat area, placed in the bottom-right corner of the main video area by adjustChatLayout.
     */
    @BindView(R.id.fl_chat_area)
    FrameLayout mChatAreaLayout;
    @BindView(R.id.ic_volume_icon_demo)
    ImageView mImageViewSoundLevelTeacher;
    @BindView(R.id.ic_volume_icon_demo_student)
    ImageView mImageViewSoundLevelStudent;

    @BindView(R.id.wv_question)
    CustomWebView mWebViewQuestion;
    @BindView(R.id.wv_chat)
    CustomWebView mWebViewChat;
    @BindView(R.id.rl_selectLines)
    LinearLayout rlSelectLines;
    @BindView(R.id.course_title_tv)
    TextView courseTitleTV;
    @BindView(R.id.countdown_tv)
    TextView memberCountTV;
    @BindView(R.id.course_time_tv)
    TextView courseTimeTV;
    @BindView(R.id.iv_port_back)
    ImageView backBtn;

    /**
     * Built in initHandUpView once the hand-up parent has been laid out, so it is null before that
     * and every user checks for null.
     */
    private ValueAnimator mAnimatorHandUpShow;
    /**
     * Mirrors the play-loading overlay's visibility and is updated only inside the runnable that
     * showOrHidePlayLoading posts.
     */
    private boolean isFrameLayoutPlayLoading = false;     // 主视频区域是否显示loading图
    /**
     * Created on the first tap of the line selector and reused after that, together with the
     * offsets computed at creation.
     */
    private PopupWindow mSelectLinesPop;
    /**
     * Measured height of the hand-up parent, used as the end value of the animation and to centre
     * the enable hint vertically.
     */
    private int mHandUpViewHeight = 0;
    private int mHandUpViewWidth = 0;
    /**
     * True from the start to the end of the hand-up animation and sent to the presenter at both
     * points.
     */
    private boolean isStartHandUp = false;
    /**
     * Created eagerly so setVideoLinesInfo and setSelectedLinePosition can fill it before the
     * popup exists.
     */
    private SelectLinesAdapter mSelectAdapter = new SelectLinesAdapter();
    private int selectLinePopOffsetX = 0;
    private int selectLinePopOffsetY = 0;
    private int mWeakNetWorkPopOffsetX = 0;
    private int mWeakNetWorkPopOffsetY = 0;
    private int mVideoCallEnablePopOffsetX = 0;
    private int mVideoCallEnablePopOffsetY = 0;
    /**
     * Never reassigned, so the network toast is shown exactly centred with Gravity.CENTER.
     */
    private int mToastNetWorkPopOffsetX = 0;
    private int mToastNetWorkPopOffsetY = 0;
    private PopupWindow mWeakNetWorkPop;
    private PopupWindow mVideoCallEnablePop;
    private PopupWindow mToastNetWork;
    /**
     * Generation counter: each tap increments it, and a delayed hide runs only if no tap has
     * happened since it was scheduled.
     */
    private long indexTitleBarDisplay = 0;      // 标题栏显示隐藏
    /**
     * Same generation scheme as indexTitleBarDisplay, used for the hang-up button.
     */
    private long indexHangUpButtonDisplay = 0;
    /**
     * Stays -1 until the main surface's first global layout fills it in; the later layout maths
     * derives every size from these fields.
     */
    private int mainVideoAreaWidth = -1;
    private int mainVideoAreaHeight = -1;
    private float mainVideoX = 0;
    private float mainVideoY = 0;
    /**
     * Derived from the main area in the layout listener; while still -1 they equal MATCH_PARENT
     * when used as layout params.
     */
    private int chatAreaWidth = -1;
    private int chatAreaHeight = -1;
    private float chatAreaX = 0;
    private float chatAreaY = 0;
    /**
     * False while the teacher's audio is reported abnormal, which keeps the mute icon in place
     * against level updates.
     */
    private boolean isMicOpen = true;
    /**
     * Chooses between the teacher-on-stage layout and the PPT-plus-tile layout in
     * showVideoCallView.
     */
    private boolean isTeacherOnPlatForm = false;

    /**
     * Binding happens during construction, so the activity must already have its content view set.
     */
    private ThreePartsClassRoomView(ThreePartsClassRoomActivity activity){
        mActivity = new SoftReference<>(activity);
        initView();
    }

    /**
     * 获取实例
     */
    public static ThreePartsClassRoomView newInstance(ThreePartsClassRoomActivity activity){
        return new ThreePartsClassRoomView(activity);
    }

    @Override
    public void setPresenter(ThreePartsClassRoomInterface.PresenterInterface presenterInterface) {
        this.mPresenter = presenterInterface;
    }

    /**
     * Binds the views, fills the title and hint texts from the stored join info, sets up layout
     * measurement, schedules the first title-bar hide and starts with line selection disabled.
     */
    private void initView(){
        // Binds against the activity's content view, so every @BindView field below must exist in
        // that layout.
        ButterKnife.bind(this, mActivity.get().getWindow().getDecorView().findViewById(android.R.id.content));
        WCRClassJoinInfo joinInfo = LiveClassManager.getInstance().getClassInfo();
        // With no join info the activity is finished and the rest of the setup is skipped,
        // although the views are already bound.
        if (joinInfo == null) {
            FileLoger.Log(TAG, "initView error joinInfo is null");
            mActivity.get().finish();
            return;
        }

        String courseTitle = joinInfo.getClassInfo().getClassTitle();
        String teacherName = joinInfo.getClassInfo().getTeacherName();
        if (!TextUtils.isEmpty(teacherName)) {
            mTextViewTeacherName.setText(teacherName);
        }
        // Only the ongoing state replaces the default prepare hint text.
        if (joinInfo.getClassInfo().getClassState() == ClassStatus.CLASS_ONGOING) {
            mTextViewPrepareHint.setText(mActivity.get().getString(R.string.class_ongoing_left_title));
        }

        // Registers the layout listeners now, before the first layout pass, so the measurements
        // are taken as soon as views have sizes.
        adjustChatLayout();

        if (!TextUtils.isEmpty(courseTitle)) {
            courseTitleTV.setText(courseTitle);
        }
        // 5秒后隐藏控制面板
        mLayoutAll.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLayoutTitleBar.setVisibility(View.GONE);
            }
        }, 5 * 1000);
        // The line selector starts disabled until the presenter enables it through
        // selectLineBtnEnable.
        selectLineBtnEnable(false);
    }

    // 根据主视频区域大小调整聊天内容显示区域
    private void adjustChatLayout() {
        // 获取主视频区域宽度和高度
        mSurfaceViewMainArea.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Worked example: a 1280x720 main area at (0,0) gives a 320x480 chat area
                        // at (960,240), its bottom-right corner matching the video's.
                        mainVideoAreaWidth = mSurfaceViewMainArea.getWidth();   // 主视频区域宽度
                        mainVideoAreaHeight = mSurfaceViewMainArea.getHeight();   // 主视频区域高度
                        mainVideoX = mSurfaceViewMainArea.getX();     // 主视频区域X位置
                        mainVideoY = mSurfaceViewMainArea.getY();     // 主视频区域Y位置

                        // 根据视频宽度计算聊天区域宽度和高度
                        chatAreaWidth = mainVideoAreaWidth * 320 / 1280;   // 预置比例
                        chatAreaHeight = mainVideoAreaHeight * 480 / 720;   // 预置比例
                        chatAreaX = mainVideoX + (mainVideoAreaWidth - chatAreaWidth);
                        chatAreaY = mainVideoY + (mainVideoAreaHeight - chatAreaHeight);

                        // Removed after the first call, so later size changes of the main surface
                        // do not update these fields.
                        mSurfaceViewMainArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        Log.d(TAG, "videoW:" + mainVideoAreaWidth
                                + " videoH:" + mainVideoAreaHeight
                                + " mainVideoX:" + mainVideoX
                                +" mainVideoY:" + mainVideoY);
                    }
                }

        );

        // Reads the fields the listener above fills, on the assumption that the listener has run
        // within the 100 ms delay.
        mFlPPtArea.postDelayed(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(chatAreaWidth, chatAreaHeight);

                Log.d(TAG, "chatAreaX:" + chatAreaX
                        + " chatAreaY:" + chatAreaY
                        + " chatAreaWidth:" + chatAreaWidth
                        + " chatAreaHeight:" + chatAreaHeight);

                params.width = chatAreaWidth;
                params.height = chatAreaHeight;
                mChatAreaLayout.setLayoutParams(params);
                mChatAreaLayout.setX(chatAreaX);
                mChatAreaLayout.setY(chatAreaY);

                // 调整文本显示位置
                mTextViewTeacherName.setX(chatAreaX+chatAreaWidth/18);
                mTextViewTeacherName.setY(chatAreaY-chatAreaHeight/12);
            }
        }, 100);

        // 获取举手控件宽度和高度
        mFlHandupParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        initHandUpView();
                        mFlHandupParentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    /**
     * Builds the hand-up animator from the measured parent height and the keep time the presenter
     * supplies, in seconds.
     */
    private void initHandUpView() {
        int keepTime = ThreePartsClassRoomPresenter.getlianMaiHandupKeepTime();
        mHandUpViewHeight = mFlHandupParentLayout.getMeasuredHeight();      // 举手父界面显示高度
        mHandUpViewWidth = mFlHandupParentLayout.getMeasuredWidth();
        // 在保持时间内从1/15高度逐渐上升到全部高度
        mAnimatorHandUpShow = ValueAnimator.ofInt(mHandUpViewHeight / 15, mHandUpViewHeight);
        mAnimatorHandUpShow.setDuration(keepTime * 1000);

        mAnimatorHandUpShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // Skips non-positive values, which happen when the parent measured zero height.
                if (value > 0 ) {
                    mImageHandUp.updateView(value);
                }
            }
        });
        mAnimatorHandUpShow.addListener(new AnimatorListenerAdapter() {
            // Reports true to the presenter on start and false on end; end() also fires
            // onAnimationEnd, so cutting the animation short reports false as well.
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isStartHandUp = true;
                mPresenter.sendHandUp(isStartHandUp);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isStartHandUp = false;
                mPresenter.sendHandUp(isStartHandUp);
            }
        });
    }

    // 显示视频连麦的视图
    @Override
    public void showVideoCallView() {
        int width = mainVideoAreaWidth * 3 / 4;     // 主视频宽度取主视频区域的3/4
        int height = mainVideoAreaHeight;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.width = width;
        params.height = height;

        int subWidth = mainVideoAreaWidth/4;
        int subHeight = mainVideoAreaHeight/3;
        float subVideoX = mainVideoX + mainVideoAreaWidth * 3 / 4;
        float subVideoY = mainVideoY;
        FrameLayout.LayoutParams paramsSub = new FrameLayout.LayoutParams(subWidth, subHeight);
        paramsSub.width = subWidth;
        paramsSub.height = subHeight;

        // 显示老师视频
        if (isTeacherOnPlatForm) {
            mFLRemoteTeacherVideeo.setVisibility(View.VISIBLE);
            // 调整老师视频位置和大小,老师视频占主视频显示区域
            mFLRemoteTeacherVideeo.setLayoutParams(params);
            mFLRemoteTeacherVideeo.setX(mainVideoX);
            mFLRemoteTeacherVideeo.setY(mainVideoY);
            mSurfaceViewPPTZego.setVisibility(View.INVISIBLE);
            mSurfaceViewMainArea.setVisibility(View.INVISIBLE);
        }
        else {
            mSurfaceViewPPTZego.setVisibility(View.VISIBLE);
            mSurfaceViewPPTZego.setLayoutParams(params);
            mSurfaceViewPPTZego.setX(mainVideoX);
            mSurfaceViewPPTZego.setY(mainVideoY);
            // 如果有PPT则在右边显示老师视频，老师视频宽为区域的1/4，高为区域的1/3
            mFLRemoteTeacherVideeo.setVisibility(View.VISIBLE);
            mSurfaceViewTeacher.setVisibility(View.VISIBLE);
            mFLRemoteTeacherVideeo.setLayoutParams(paramsSub);
            mFLRemoteTeacherVideeo.setX(subVideoX);
            mFLRemoteTeacherVideeo.setY(subVideoY);
            mSurfaceViewMainArea.setVisibility(View.INVISIBLE);
        }

        // 自己视频框的大小按照参数进行设置
        int localWidth = mainVideoAreaWidth/8;
        int localHeight = mainVideoAreaHeight/6;
        FrameLayout.LayoutParams paramsLocal = new FrameLayout.LayoutParams(localWidth, localHeight);
        paramsLocal.width = localWidth;
        paramsLocal.height = localHeight;
        // 显示自己的视频
        mSurfaceViewLocalVideo.setVisibility(View.VISIBLE);
        // 显示本地视频
        mFLLocalVideoArea.setVisibility(View.VISIBLE);
        // 调整位置
        mFLLocalVideoArea.setLayoutParams(paramsLocal);
        mFLLocalVideoArea.setX(mainVideoX);
        mFLLocalVideoArea.setY(mainVideoY);

        // Hides the hang-up button 3 s after the call layout is applied; this hide does not check
        // indexHangUpButtonDisplay.
        mLayoutAll.postDelayed(new Runnable() {
            @Override
            public void run() {
                mImageViewHangUp.setVisibility(View.GONE);
            }
        }, 3000);
    }

    // 根据老师端的指令调整自己视频区域的大小和位置
    @Override
    public void adjustLocalVideoView(OnlineDocMsgNew docMsgNew) {
        int videoWidth = mainVideoAreaWidth * 3 / 4;
        int videoHeight = mainVideoAreaHeight;

        int cw = docMsgNew.getCommand().getCw();
        int ch = docMsgNew.getCommand().getCh();
        // Guards the divisions below against a zero canvas width or height.
        if (cw == 0 || ch == 0) {
            Log.e(TAG, "adjustLocalVideoView error");
            return;
        }
        // Example: canvas 1600x900, command x=800 y=450 w=400 h=225, slot 960x720, gives position
        // (480,360) and size 240x180; mainVideoX and mainVideoY are not added.
        int x = docMsgNew.getCommand().getX() * videoWidth / cw;    // 按照比例调整X位置
        int y = docMsgNew.getCommand().getY() * videoHeight / ch;   // 按照比例调整Y位置
        int w = docMsgNew.getCommand().getW() * videoWidth / cw;
        int h = docMsgNew.getCommand().getH() * videoHeight / ch;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        mFLLocalVideoArea.setLayoutParams(params);
        mFLLocalVideoArea.setX(x);
        mFLLocalVideoArea.setY(y);
    }

    // 发言状态结束时恢复布局
    @Override
    public void hideLocalVideoView() {
        mFLLocalVideoArea.setVisibility(View.GONE);    // 不可见
        mSurfaceViewLocalVideo.setVisibility(View.GONE);
        mSurfaceViewTeacher.setVisibility(View.GONE);
        mFLRemoteTeacherVideeo.setVisibility(View.GONE);
    }

    @OnClick(R.id.layout_root)
    public void screenOnClicked() {
        indexTitleBarDisplay++;
        if(mLayoutTitleBar.getVisibility()==View.GONE){
            mLayoutTitleBar.setVisibility(View.VISIBLE);
            long curIndex = indexTitleBarDisplay;
            mLayoutAll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (curIndex == indexTitleBarDisplay) {
                        mLayoutTitleBar.setVisibility(View.GONE);
                    }
                }
            }, 5 * 1000);
        }
        else{
            mLayoutTitleBar.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.iv_port_back)
    public void titleBarBackClicked() {
        exitClassRoomTip();
    }

    /**
     * 点击输入聊天消息
     */
    @OnClick(R.id.iv_chat_tag)
    public void sendMessage(){
        ThreePartsClassRoomActivity activity = mActivity.get();
        PopChatInPutDialog pop = new PopChatInPutDialog();
        pop.setResultLister(new PopChatInPutDialog.OnOkCancelSelResultListener() {
            @Override
            public void sendMessage(String message) {
                if(!TextUtils.isEmpty(message)) {
                    mPresenter.sendChatMsg(message);
                }else{
                    showToast(R.string.fc_cannotsend_empty_text);
                }
            }
        });
        pop.show(activity.getSupportFragmentManager(), "sendMsgDialog");

    }

    @OnClick(R.id.iv_hand_up)
    public void startHandUp() {
        if (mAnimatorHandUpShow != null) {
            if (mAnimatorHandUpShow.isRunning()) {
                mAnimatorHandUpShow.end();
            } else {
                mAnimatorHandUpShow.start();
            }
        }
    }

    // 挂断和老师的连麦
    @OnClick(R.id.ic_hang_up)
    public void hangUpVideoCall() {
        mPresenter.hangUpVideoCall();
    }

    // 显示隐藏ic_hang_up
    @OnClick(R.id.fl_zego_local_video)
    public void showHideHangUpTag() {
        indexHangUpButtonDisplay++;
        if (mImageViewHangUp.getVisibility()==View.GONE) {
            mImageViewHangUp.setVisibility(View.VISIBLE);
            long curIndex = indexHangUpButtonDisplay;
            mLayoutAll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (curIndex == indexHangUpButtonDisplay) {
                        mImageViewHangUp.setVisibility(View.GONE);
                    }
                }
            }, 3000);
        }
        else{
            mImageViewHangUp.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.rl_selectLines)
    public void showSelectLinesPrompt(){
        if(mSelectLinesPop == null) {
            View contentView = LayoutInflater.from(mActivity.get()).inflate(R.layout.popup_window_select_lines_layout, null);
            mSelectLinesPop = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            mSelectLinesPop.setOutsideTouchable(true);
            mSelectLinesPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            RecyclerView selectLinesView = contentView.findViewById(R.id.recycler_view_lines);
            selectLinesView.setLayoutManager(new LinearLayoutManager(mActivity.get()));
            mSelectAdapter.setOnItemClickListener(new SelectLinesAdapter.ItemClickListener() {
                @Override
                public void OnItemClick(String lineName, int position) {
                    mPresenter.switchLine(position);
                    if(textViewSelectLines!=null) {
                        textViewSelectLines.setText("线路" + (position + 1));
                    }
                    if (mSelectLinesPop.isShowing()) {
                        mSelectLinesPop.dismiss();
                    }
                }
            });
            selectLinesView.setAdapter(mSelectAdapter);

            int[] location = new int[2];
            textViewSelectLines.getLocationOnScreen(location);
            int popViewWidth = contentView.getWidth();
            int popViewHeight = contentView.getHeight();
            // A freshly inflated view has not been laid out, so it is measured unconstrained to
            // get its natural size.
            if (popViewWidth == 0 || popViewHeight == 0) {
                contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                popViewWidth = contentView.getMeasuredWidth();
                popViewHeight = contentView.getMeasuredHeight();
            }
            // Centres the popup under the anchor. Example: anchor at (1000,50), 120x40, with a 200
            // px popup gives (960,90).
            selectLinePopOffsetX = location[0] + (textViewSelectLines.getMeasuredWidth() - popViewWidth) / 2;
            selectLinePopOffsetY = location[1] + textViewSelectLines.getMeasuredHeight();
        }

        mSelectLinesPop.showAtLocation(textViewSelectLines, Gravity.NO_GRAVITY, selectLinePopOffsetX, selectLinePopOffsetY);
    }

    @Override
    public void showHandUpImg(boolean enabled) {
        // When enabled the icon and a 3-second hint are shown. Otherwise a running animation
        // is ended first, which reports false, and then the icon is hidden.
        if (enabled) {
            mImageHandUp.setVisibility(View.VISIBLE);
            showVideoCallEnablePop();
        } else {
            if (mAnimatorHandUpShow != null && mAnimatorHandUpShow.isRunning()) {
                mAnimatorHandUpShow.end();
            }
            mImageHandUp.setVisibility(View.GONE);
        }
    }

    // 取消举手动画
    @Override
    public void cancelHandUpAni() {
        if (mAnimatorHandUpShow != null && mAnimatorHandUpShow.isRunning()) {
            mAnimatorHandUpShow.end();
        }
    }

    @Override
    public void showConfigInfoFail() {
        popGetConfigInfoFailedDlg();
    }

    @Override
    public void setHandUpEnable() {
        mImageHandUp.setClickable(true);
    }

    @Override
    public void setHandUpForbidden() {
        mImageHandUp.setClickable(false);
    }

    @Override
    public void showToast(final int resid){
        ThreePartsClassRoomActivity activity = mActivity.get();
        if(activity==null){
            FileLoger.Log("error ", "showToast--->activity has been destroyed");
            return;
        }
        if(!activity.isActivityPause()) {
            Toast toast = Toast.makeText(activity, activity.getResources().getString(resid), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void updateClassStartTime(String startTime) {
        if(!TextUtils.isEmpty(startTime)) {
            long offsetSeconds = TimeUtils.getMsgTimeSpan(startTime) / 1000;
            startClassTimer(offsetSeconds);
        }
    }

    @Override
    public void setMemberCount(String number) {
        memberCountTV.setText(number);
        mTextViewOnlineNum.setText(" (" + number + ")");
    }

    /**
     * Stops and rebases the chronometer on each call, so each tick shows the seconds since this
     * call plus offsetSeconds. Example: offset 125, ten seconds later, displays 02 : 15.
     */
    private void startClassTimer(final long offsetSeconds) {
        mChronometerTime.stop();
        mChronometerTime.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                long upTime = (SystemClock.elapsedRealtime() - mChronometerTime.getBase())/1000 + offsetSeconds;
                displayClassTime(upTime);
            }
        });
        mChronometerTime.setBase(SystemClock.elapsedRealtime());
        mChronometerTime.start();
    }

    /**
     * Formats seconds as minutes and seconds under an hour, otherwise as hours, minutes and
     * seconds. Example: 3725 gives 01 : 02 : 05. Negative totals show a placeholder.
     */
    public void displayClassTime(long total) {
        if (total < 0) {
            courseTimeTV.setText("--:--:--");
            return;
        }
        String time;
        long minuteTotal = total / 60;
        long hour = minuteTotal / 60;
        long minute = minuteTotal % 60;
        long second = total % 60;

        if (hour < 1) {
            time = String.format(Locale.ENGLISH, "%02d : %02d", minute, second);
        }
        else {
            time = String.format(Locale.ENGLISH, "%02d : %02d : %02d", hour, minute, second);
        }
        courseTimeTV.setText(time);
    }

    /**
     * Shows the config-failure tip as a fragment dialog through the activity's support fragment
     * manager.
     */
    private void popGetConfigInfoFailedDlg() {
        ThreePartsClassRoomActivity activity = mActivity.get();
        PopTipFragmentDialog pop = new PopTipFragmentDialog();
        pop.setHitText(activity.getResources().getString(R.string.fc_get_config_failed_text));
        pop.show(activity.getSupportFragmentManager(), "poptip");
    }

    @Override
    public View getRootLayoutView() {
        return mLayoutAll;
    }


    @Override
    public CustomWebView getQuestionWebView() {
        return mWebViewQuestion;
    }

    @Override
    public CustomWebView getChatWebView() {
        return mWebViewChat;
    }

    @Override
    public ImageView getImageChatViewHook() {
        return imageViewHook;
    }

    @Override
    public SurfaceView getMainSurfaceView() {
        return mSurfaceViewMainArea;
    }

    @Override
    public TextureView getPPTZegoSurfaceView() {
        return mSurfaceViewPPTZego;
    }

    @Override
    public TextureView getStudentLocalView() {
        return mSurfaceViewLocalVideo;
    }

    @Override
    public TextureView getTeacherSurfaceView() {
        return mSurfaceViewTeacher;
    }

    @Override
    public void displayNoticeBar(String message) {
        String noticeText;
        if (TextUtils.isEmpty(message)) {
            mTextViewNoticeBar.setText("公告:暂无公告");
        } else {
            noticeText = "公告: " + DevicesUtils.toDBC(message);
            mTextViewNoticeBar.setText(noticeText);
        }
        Log.d(TAG, "displayNoticeBar---:" + message);
    }

    @Override
    public void displayUnSpeakState(boolean isUnSpeak) {
        if (isUnSpeak) {
            mImageViewChatTag.setVisibility(View.GONE);
        } else {
            mImageViewChatTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Teacher name label, filled in initView and positioned above the chat area in
     * adjustChatLayout.
     */
    @BindView(2131493268)
    TextView mTextViewTeacherName;

    /**
     * Shows a modal confirmation; only the OK choice finishes the activity, and cancelling leaves
     * everything as it was.
     */
    private void exitClassRoomTip(){
        final ThreePartsClassRoomActivity activity = mActivity.get();
        if(activity==null){
            FileLoger.Log("error ", "exitClassRoomTip--->activity has been destroyed");
            return;
        }
        PopOkCancelFragmentDialog dialogOkCancel = new PopOkCancelFragmentDialog();
        dialogOkCancel.setResultLister(new PopOkCancelFragmentDialog.OnOkCancelSelResultListener() {
            @Override
            public void onOkCancelSelect(boolean select) {
                if (select) {
                    activity.finish();
                }
            }
        });
        dialogOkCancel.setHitText(activity.getString(R.string.fc_sure_to_leave_text));
        dialogOkCancel.setModelDialog(true);
        dialogOkCancel.show(activity.getSupportFragmentManager(), "EditNameDialog");
    }

    //计算Pop在竖屏和横屏模式下应该显示的位置偏移值
    private int calculatedPopWindowOffset(View popView){
        popView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popViewWidth = popView.getMeasuredWidth();
        int screenWidth = ScreenUtils.getScreenWidth(mActivity.get());
        int screenHeight = ScreenUtils.getScreenHeight(mActivity.get());
        return (screenWidth > screenHeight ? screenWidth : screenHeight) - popViewWidth;
    }

    @Override
    public void setQuestionLayoutHideOrVisible(boolean isShowAll) {
        if (isShowAll) {
            mQuestionAll.setVisibility(View.VISIBLE);
        } else {
            mQuestionAll.setVisibility(View.GONE);
        }
    }

    @Override
    public void setVideoLinesInfo(List<String> lines) {
        ClassStatus status = LiveClassManager.getInstance().getClassInfo().getClassInfo().getClassState();
        if (lines.size() == 1 || status == ClassStatus.CLASS_PREPARE){
            rlSelectLines.setVisibility(View.INVISIBLE);
        } else {
            rlSelectLines.setVisibility(View.VISIBLE);
            mSelectAdapter.setCurrentVisible(true);
        }
        Log.d("setVideoLinesInfo", "--->size:" + lines.size());
        mSelectAdapter.setData(lines);
    }

    @Override
    public void onBackPressed() {
        exitClassRoomTip();
    }

    @Override
    public void fullScreenLoadingShow(boolean isShow) {
        if (isShow) {
            mFlFullScreenLoading.setVisibility(View.VISIBLE);
        } else {
            mFlFullScreenLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPrepareHint(String text) {
        mTextViewPrepareHint.setText(text);
    }

    // 更新视频流音频状态
    @Override
    public void updateStreamStatus(boolean isVideo, boolean isDeviceNormal) {
        if (isVideo) {
            if (isDeviceNormal) {
                mStreamDeviceStatusImg.setVisibility(View.GONE);
            }
            else{
                mStreamDeviceStatusImg.setVisibility(View.VISIBLE);
            }
        } else {
            if (isDeviceNormal) {
                //恢复音量图标
                mImageViewSoundLevelTeacher.setImageResource(R.drawable.icon_sound_level_00);
                isMicOpen = true;
            } else {
                // 音频关闭
                mImageViewSoundLevelTeacher.setImageResource(R.drawable.icon_mute_audio);
                isMicOpen = false;
            }
        }
    }

    @Override
    public void displayNetworkFlowTip() {
       // NOP
    }

    @Override
    public void setTeacherSoundIcon(int level) {
        if (!isMicOpen){
            return;
        }
        switch (level) {
            case 0:
                mImageViewSoundLevelTeacher.setImageResource(R.drawable.icon_sound_level_00);
                break;
            case 1:
                mImageViewSoundLevelTeacher.setImageResource(R.drawable.icon_sound_level_11);
                break;
            case 2:
                mImageViewSoundLevelTeacher.setImageResource(R.drawable.icon_sound_level_22);
                break;
            case 3:
                mImageViewSoundLevelTeacher.setImageResource(R.drawable.icon_sound_level_33);
                break;
            case 4:
                mImageViewSoundLevelTeacher.setImageResource(R.drawable.icon_sound_level_44);
                break;
            default:
                break;
        }
    }

    @Override
    public void setStudentSoundIcon(int level) {
        switch (level) {
            case 0:
                mImageViewSoundLevelStudent.setImageResource(R.drawable.icon_sound_level_00);
                break;
            case 1:
                mImageViewSoundLevelStudent.setImageResource(R.drawable.icon_sound_level_11);
                break;
            case 2:
                mImageViewSoundLevelStudent.setImageResource(R.drawable.icon_sound_level_22);
                break;
            case 3:
                mImageViewSoundLevelStudent.setImageResource(R.drawable.icon_sound_level_33);
                break;
            case 4:
                mImageViewSoundLevelStudent.setImageResource(R.drawable.icon_sound_level_44);
                break;
            default:
                break;
        }
    }

    @Override
    public void setSelectedLinePosition(int position) {
        if (position >= 0) {
            textViewSelectLines.setText("线路" + (position + 1));
            mSelectAdapter.setSelectPosition(position);
        }
    }

    @Override
    public void stopLoadingProcessDlg() {

    }

    @Override
    public void showWeakNetWorkPop(int notifyNumber) {
        ThreePartsClassRoomActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        if (activity.isActivityPause()) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        if (activity.getWindowManager() == null) {
            return;
        }
        if (activity.getWindow() == null) {
            return;
        }
        // Example: notifications 3, 6 and 9 pass, while 1, 2, 4 and 5 return here.
        if (notifyNumber%3 != 0) {
            return;
        }

        // 显示标题栏
        mLayoutTitleBar.setVisibility(View.VISIBLE);

        if (mWeakNetWorkPop == null) {
            View contentView = LayoutInflater.from(mActivity.get()).inflate(R.layout.popup_window_weak_net_layout, null);
            mWeakNetWorkPop = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            mWeakNetWorkPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            int[] location = new int[2];
            textViewSelectLines.getLocationOnScreen(location);
            int popViewWidth = contentView.getMeasuredWidth();
            int popViewHeight = contentView.getMeasuredHeight();
            if (popViewWidth == 0 || popViewHeight == 0) {
                contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                popViewWidth = contentView.getMeasuredWidth();
                popViewHeight = contentView.getMeasuredHeight();
            }

            // Right-aligns the popup to the anchor, 10 px below it. Example: anchor at (1000,50),
            // 120x40, with a 300 px popup gives (820,100).
            mWeakNetWorkPopOffsetX = location[0] - popViewWidth + textViewSelectLines.getMeasuredWidth();
            mWeakNetWorkPopOffsetY = location[1] + textViewSelectLines.getMeasuredHeight() + 10;
        }

        mWeakNetWorkPop.setFocusable(false);
        mWeakNetWorkPop.showAtLocation(textViewSelectLines, Gravity.NO_GRAVITY, mWeakNetWorkPopOffsetX, mWeakNetWorkPopOffsetY);
        if (mWeakNetWorkPop != null) {
            mWeakNetWorkPop.setOutsideTouchable(false);
            mSurfaceViewMainArea.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mWeakNetWorkPop != null) {
                        if (mActivity.get() != null && !mActivity.get().isActivityPause()) {
                            mWeakNetWorkPop.setOutsideTouchable(true);
                            mWeakNetWorkPop.setFocusable(true);
                            mWeakNetWorkPop.setTouchable(true);
                            mWeakNetWorkPop.update();
                        }
                    }
                }
            }, 3000);
        }
    }

    @Override
    public void showNetWorkPoorToast(String message, boolean isShow) {
        ThreePartsClassRoomActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        if (activity.isActivityPause()) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        if (isShow) {
            if (mToastNetWork == null) {
                View contentView = LayoutInflater.from(mActivity.get()).inflate(R.layout.popup_window_weak_net_toast__layout, null);
                mToastNetWork = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

                mToastNetWork.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mToastNetWork.setFocusable(false);
            }

            View contentView = mToastNetWork.getContentView();
            if (contentView != null) {
                TextView textView = contentView.findViewById(R.id.text_view_pop_notice_toast);
                textView.setText(message);
            }
            mToastNetWork.showAtLocation(mFlPPtArea, Gravity.CENTER, mToastNetWorkPopOffsetX, mToastNetWorkPopOffsetY);
            mToastNetWork.setOutsideTouchable(false);
        } else {
            if (mToastNetWork != null) {
                if (mToastNetWork.isShowing()) {
                    mToastNetWork.dismiss();
                }
            }
        }
    }

    /**
     * Shows the enable hint once per call, placed left of the hand-up view, and dismisses it after
     * 3 s unless the activity is paused by then.
     */
    private void showVideoCallEnablePop() {
        ThreePartsClassRoomActivity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        if (activity.isActivityPause()) {
            return;
        }
        if (mVideoCallEnablePop == null) {
            View contentView = LayoutInflater.from(mActivity.get()).inflate(R.layout.popup_window_video_call_enable, null);
            mVideoCallEnablePop = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            mVideoCallEnablePop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            int[] location = new int[2];
            mImageHandUp.getLocationOnScreen(location);
            int popViewWidth = contentView.getWidth();
            int popViewHeight = contentView.getHeight();
            if (popViewWidth == 0 || popViewHeight == 0) {
                contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                popViewWidth = contentView.getMeasuredWidth();
                popViewHeight = contentView.getMeasuredHeight();
            }

            mVideoCallEnablePopOffsetX = location[0] - popViewWidth;
            // Centres the hint against the parent height. Example: view at (1800,400), parent 300
            // tall, popup 250x60 gives (1550,520).
            mVideoCallEnablePopOffsetY = location[1] + (mHandUpViewHeight / 2 - popViewHeight / 2);
            mVideoCallEnablePop.showAtLocation(mFlHandupParentLayout, Gravity.NO_GRAVITY, mVideoCallEnablePopOffsetX, mVideoCallEnablePopOffsetY);
        } else {
            mVideoCallEnablePop.showAtLocation(mFlHandupParentLayout, Gravity.NO_GRAVITY, mVideoCallEnablePopOffsetX, mVideoCallEnablePopOffsetY);
        }

        if (mVideoCallEnablePop != null) {
            mSurfaceViewMainArea.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVideoCallEnablePop != null) {
                        if (mActivity.get() != null && !mActivity.get().isActivityPause()) {
                            mVideoCallEnablePop.dismiss();
                        }
                    }
                }
            }, 3000);
        }
    }

    // 设置线路选择按钮是否可点击
    @Override
    public void selectLineBtnEnable(boolean isEnable) {
        if (isEnable) {
            rlSelectLines.setClickable(true);
            textViewSelectLines.setTextColor(Color.parseColor("#ffffff"));
        }
        else {
            rlSelectLines.setClickable(false);
            textViewSelectLines.setTextColor(Color.parseColor("#999999"));
        }

        if (mSelectLinesPop != null) {
            if (mSelectLinesPop.isShowing()) {
                mSelectLinesPop.dismiss();
            }
        }
    }

    @Override
    public void showOrHidePlayLoading(final boolean isShow) {
        if (isShow == isFrameLayoutPlayLoading) {
            return;
        }

        mSurfaceViewMainArea.post(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    frameLayoutPlayLoading.setVisibility(View.VISIBLE);
                } else {
                    frameLayoutPlayLoading.setVisibility(View.GONE);
                }

                isFrameLayoutPlayLoading = isShow;
            }
        });
    }

    @Override
    public void isTeacherOnPlatform(boolean isOnPlatform) {
        isTeacherOnPlatForm = isOnPlatform;
        // 老师上台时老师视频占主视频区域，否则PPT占主视频区域、老师视频显示在右侧
        if (isOnPlatform) {
            int width = mainVideoAreaWidth * 3 / 4;     // 主视频宽度取主视频区域的3/4
            int height = mainVideoAreaHeight;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.width = width;
            params.height = height;

            // 在直播流上显示上麦老师
            mFLRemoteTeacherVideeo.setLayoutParams(params);
            mFLRemoteTeacherVideeo.setX(mainVideoX);
            mFLRemoteTeacherVideeo.setY(mainVideoY);
            mSurfaceViewPPTZego.setVisibility(View.GONE);
        }
        else {
            int width = mainVideoAreaWidth * 3 / 4;     // 主视频宽度取主视频区域的3/4
            int height = mainVideoAreaHeight;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.width = width;
            params.height = height;
            // 直播流正常推送
            mSurfaceViewPPTZego.setLayoutParams(params);
            mSurfaceViewPPTZego.setX(mainVideoX);
            mSurfaceViewPPTZego.setY(mainVideoY);

            // 右侧显示老师
            // 调整老师视频位置和大小,老师视频宽为区域的1/4，高为区域的1/3
            int subWidth = mainVideoAreaWidth/4;
            int subHeight = mainVideoAreaHeight/3;
            float subVideoX = mainVideoX + mainVideoAreaWidth * 3 / 4;
            float subVideoY = mainVideoY;
            FrameLayout.LayoutParams paramsSub = new FrameLayout.LayoutParams(subWidth, subHeight);
            paramsSub.width = subWidth;
            paramsSub.height = subHeight;
            mFLRemoteTeacherVideeo.setLayoutParams(paramsSub);
            mFLRemoteTeacherVideeo.setX(subVideoX);
            mFLRemoteTeacherVideeo.setY(subVideoY);
        }
    }
}
