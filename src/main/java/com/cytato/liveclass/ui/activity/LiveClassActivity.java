/*
 * Runs the live class screen in two stages. onCreate takes the join info from the saved state when
 * there is one, or else from the launching intent, stores it in LiveClassManager, binds the views
 * and builds the document web view. When the cloud config for the real class ID arrives,
 * initModules starts the Zego video and the message channel. Each "Stream" message goes to
 * processCmdMsgs, which sends stream commands to the Zego wrapper and "onlineDoc" commands to
 * OnlineDocManager. onStart and onStop resume and pause playback, and onDestroy tears everything
 * down in reverse.
 */
package com.cytato.liveclass.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cytato.liveclass.R;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.interfaces.notify.CloudConfigManagerNotify;
import com.cytato.liveclass.interfaces.notify.ZegoWrapperNotify;
import com.cytato.liveclass.interfaces.webview.OnlineDocListener;
import com.cytato.liveclass.manager.CloudConfigManager;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.MsgChannelManager;
import com.cytato.liveclass.manager.OnlineDocManager;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.ToastUtils;
import com.cytato.liveclass.widget.CircleImageView;
import com.cytato.liveclass.widget.CustomWebView;
import com.cytato.liveclass.widget.LikeLayout;
import com.cytato.liveclass.widget.WaterWaveView;
import com.cytato.liveclass.wrapper.MsgChannelWrapper;
import com.cytato.liveclass.wrapper.ZegoVedioWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

/**
 * The FC class screen: the teacher's video through Zego, the class document in a web view that
 * follows the teacher's commands, the like button and the question-deny bar.
 */
public class LiveClassActivity extends BaseActivity {
    private static final String TAG = "LiveClassActivity";

    @BindView(R.id.webview)
    LinearLayout linerLayout;
    @BindView(R.id.videoView)
    SurfaceView videoView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.like_view)
    LikeLayout likeView;
    @BindView(R.id.avatar_layout)
    LinearLayout avatarLayout;
    @BindView(R.id.avatar_playout)
    LinearLayout avatarPlayout;
    @BindView(R.id.tv_profile)
    TextView tvProfile;
    @BindView(R.id.tv_eye)
    TextView tvEye;
    @BindView(R.id.tv_team)
    TextView tvTeam;
    @BindView(R.id.tv_like)
    TextView tvLike;
    @BindView(R.id.rl_msg_bar1)
    RelativeLayout rlMsgBar1;
    @BindView(R.id.rl_msg_bar2)
    RelativeLayout rlMsgBar2;
    @BindView(R.id.switcher_status_bar)
    ViewSwitcher switcherStatusBar;
    @BindView(R.id.tv_status_title)
    TextView tvStatusTitle;
    @BindView(R.id.tv_status_desc)
    TextView tvStatusDesc;
    @BindView(R.id.ll_inner_course_status)
    LinearLayout llInnerCourseStatus;
    @BindView(R.id.ll_course_status)
    LinearLayout llCourseStatus;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    @BindView(R.id.toolbar_time)
    TextView toolbarTime;
    @BindView(R.id.chrono)
    Chronometer chrono;
    @BindView(R.id.avatar_image1)
    CircleImageView avatarImage1;
    @BindView(R.id.avatar_image2)
    CircleImageView avatarImage2;
    @BindView(R.id.avatar_image3)
    CircleImageView avatarImage3;
    @BindView(R.id.tv_groupName)
    TextView tvGroupName;
    @BindView(R.id.ll_question_deny)
    RelativeLayout llQuestionDeny;
    @BindView(R.id.wave_view)
    WaterWaveView waveView;

    private Unbinder unbinder;
    private WCRClassJoinInfo joinRoomInfo;
    private CustomWebView mDocWebView;
    private MsgChannelWrapper msgWrapper;
    private MsgChannelManager.RecvListener mStreamListener;
    private ZegoVedioWrapper zegoWrapper;
    /**
     * Likes tapped on this screen since it was created, shown in tvLike.
     */
    private int likeCount;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_live_class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the join info comes from the saved state. On a first launch the intent
        // must carry extras, or getExtras() is null and the cast line fails.
        if (null != savedInstanceState) {
            joinRoomInfo = (WCRClassJoinInfo) savedInstanceState.getSerializable("joinInfo");
        } else {
            joinRoomInfo = (WCRClassJoinInfo) getIntent().getExtras().getSerializable("joinInfo");
        }
        // Stored before the join event is reported and before any module starts.
        LiveClassManager.getInstance().setClassInfo(joinRoomInfo);
        ReportManager.reportJoinRoomEvent();
        // Binding must come before any bound field is used, such as toolbarTitle on the next line.
        // A non-null unbinder also marks the screen as alive for the config callback.
        unbinder = ButterKnife.bind(this);
        toolbarTitle.setText(joinRoomInfo.getClassInfo().getClassTitle());

        // The document page is built at once, without waiting for the config. It therefore exists
        // before the channel can deliver any "onlineDoc" command.
        initDocPage();
        // The config is keyed by the real class ID, while the Zego room below uses getClassID().
        CloudConfigManager.getInstance().getCloundConfig(joinRoomInfo.getClassInfo().getRealClassID(), new CloudConfigManagerNotify() {
            @Override
            public void onGetConfigResult(boolean success, String msg) {
                // onDestroy sets unbinder to null, so a result that arrives after the screen is
                // gone is dropped and starts no modules.
                if (unbinder == null) return;
                if (success) {
                    // On failure only the document page exists: there is no video and no message
                    // channel.
                    initModules();
                } else {
                    FileLoger.Log("error", "get cloud config failed" + msg);
                    ToastUtils.show(context, R.string.fc_get_config_failed_text);
                }
            }
        });
    }

    /**
     * The document page: its web view fills the document area, OnlineDocManager drives it and
     * the page's doc SDK reaches the class through OnlineDocListener.
     */
    private void initDocPage() {
        mDocWebView = new CustomWebView(this);
        // The web view fills the layout bound to R.id.webview.
        linerLayout.addView(mDocWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The manager gets the web view before the view is initialised with its listener.
        OnlineDocManager.getInstance().init(mDocWebView);
        mDocWebView.init(new OnlineDocListener(this, mDocWebView, this), "WCRDocJSSDK");
    }

    /**
     * Runs only after a successful config. Until then zegoWrapper, mStreamListener and msgWrapper
     * stay null, which is why the lifecycle methods check them.
     */
    private void initModules() {
        // the teacher's video, in the class's Zego room
        zegoWrapper = new ZegoVedioWrapper();
        // The notify callbacks are empty, so publish, teacher-platform and volume events have no
        // effect on this screen.
        zegoWrapper.init(this, joinRoomInfo.getClassInfo().getClassID(), videoView, null, new ZegoWrapperNotify() {
            @Override
            public void onPublishSuccess(String streamUrl) {
            }

            @Override
            public void onPublishStop(String streamUrl) {
            }

            @Override
            public void onTeacherOnPlatform(boolean onPlatform) {
            }

            @Override
            public void onUpdateTeacherVolume(int level) {
            }
        });

        mStreamListener = new MsgChannelManager.RecvListener() {
            @Override
            public void onReceive(String cmd) {
                processCmdMsgs(cmd);
            }
        };
        // The listener is registered before enterRoom, so it is in place by the time the room is
        // joined.
        MsgChannelManager.getInstance().registeMsgListener("Stream", mStreamListener);
        msgWrapper = new MsgChannelWrapper();
        msgWrapper.enterRoom(getApplicationContext(), joinRoomInfo, linerLayout, new MsgChannelWrapper.joinResultListener() {
            @Override
            public void OnResult(boolean isSuccess) {
                if (!isSuccess) {
                    // A failed join only shows a toast; nothing retries it.
                    ToastUtils.show(context, R.string.fc_channel_enter_failed_text);
                }
            }
        });
    }

    private void processCmdMsgs(String cmd) {
        // When cmd is not valid JSON, api stays "", matches no branch and the message is ignored.
        // optString also gives "" when the field is missing.
        String api = "";
        try {
            api = new JSONObject(cmd).optString("api");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For example, {"api":"addStream",...} calls zegoWrapper.processMessage("addStream", cmd)
        // with the whole original text.
        if ("addStream".equals(api) || "removeStream".equals(api) || "updateStreamDeviceStatus".equals(api) || "changeStream".equals(api)) {
            zegoWrapper.processMessage(api, cmd);
        } else if ("onlineDoc".equals(api)) {
            OnlineDocManager.getInstance().onReceiveDocCmdFromNet(cmd, this);
        }
    }

    /**
     * Shown while the teacher's document is in a test (onTesting 1).
     */
    public void setQuestionDeny(boolean deny) {
        // GONE rather than INVISIBLE, so the bar takes no space while hidden.
        llQuestionDeny.setVisibility(deny ? View.VISIBLE : View.GONE);
    }

    /**
     * A tap on the video shows or hides the title bar.
     */
    @OnClick(R.id.videoView)
    void videoViewClick() {
        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * A like: the count goes up and a heart rises through the like area.
     */
    @OnClick(R.id.wave_view)
    void likeViewClick() {
        // The count exists only in this field and its label.
        likeCount++;
        tvLike.setText(String.valueOf(likeCount));
        final ImageView heart = new ImageView(this);
        heart.setImageResource(R.drawable.lc_icon_like);
        int size = getResources().getDimensionPixelSize(R.dimen.lc_like_size);
        // The heart starts at the bottom centre of the like area.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        likeView.addView(heart, lp);
        // The heart moves up by the full height of the like area while fading to fully transparent
        // over 1500 ms. With a 600 px area it rises 600 px. The end action removes it, so hearts
        // don't pile up in the layout.
        heart.animate().translationY(-likeView.getHeight()).alpha(0).setDuration(1500).withEndAction(new Runnable() {
            @Override
            public void run() {
                // unbind() clears the bound fields, so a heart whose animation ends after destroy
                // finds likeView null and is skipped.
                if (likeView != null) likeView.removeView(heart);
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null until the config has arrived and initModules has run.
        if (zegoWrapper != null) zegoWrapper.startPlay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (zegoWrapper != null) zegoWrapper.pausePlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReportManager.reportLeaveRoomEvent();
        // The listener is removed first, so no command reaches processCmdMsgs while the channel
        // and video are being torn down.
        if (mStreamListener != null) {
            MsgChannelManager.getInstance().unRegisteMsgListener("Stream", mStreamListener);
        }
        if (msgWrapper != null) {
            msgWrapper.leaveRoom();
        }
        if (zegoWrapper != null) {
            zegoWrapper.uninit();
        }
        // The manager is released before the web view it was given is destroyed.
        OnlineDocManager.getInstance().release();
        mDocWebView.destroy();
        // Unbinding comes last, because the steps above may still touch bound views. unbinder is
        // then set to null for the config callback check.
        unbinder.unbind();
        unbinder = null;
    }
}
