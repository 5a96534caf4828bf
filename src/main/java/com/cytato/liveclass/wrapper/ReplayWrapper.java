/*
 * Drives replay video playback for a class by finding the replay address, building the video URL,
 * preparing an ExoPlayer-based player wrapper, and keeping a play/pause button, a seek bar and two
 * time labels in step with playback. init must be called first, because every public entry point
 * returns early while isInit is false. startPrepareForReplay then starts a loop on the video
 * view's handler that asks for an address every 20 seconds until a URL is built. After that,
 * replayReadyOnServer prepares the player and wires the button. The playerState field is shared by
 * the play, pause and resume paths and the end-of-playback handling, while uninit stops polling
 * and drops every view and the player.
 */
package com.cytato.liveclass.wrapper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.ExoPlayer;
import com.cytato.liveclass.R;
import com.cytato.liveclass.entity.GetReplayDetailResult;
import com.cytato.liveclass.entity.PublicEnum;
import com.cytato.liveclass.entity.WCRClassJoinInfo;
import com.cytato.liveclass.interfaces.notify.ExoPlayerWrapperNotify;
import com.cytato.liveclass.interfaces.notify.ReplayWrapperNotify;
import com.cytato.liveclass.manager.CloudConfigManager;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.manager.RequestManager;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.widget.CustomExoPlayerView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 回放部分的封装
 */
public class ReplayWrapper {

    LinearLayout replayBarLayout;
    private Context mContext;
    private ImageView replayStartIV;
    /**
     * Playback phase that gates startPlay, pausePlay and recoverPlay and drives the end-of-media
     * and load-error handling inside the player callbacks.
     */
    PublicEnum.PlayerState playerState;
    private TextView replayTimeTV;
    private SeekBar replayProcessSeekBar;
    private TextView replayTimeTotalTV;
    private CustomExoPlayerView pptAreavedioView;
    /**
     * Media length in milliseconds as reported by the player; it becomes the seek bar maximum, so
     * seek bar progress is also in milliseconds, and it stays 0 until a positive duration has been
     * read.
     */
    private long vedioDuration = 0;
    private ReplayWrapperNotify notifyBackToMain;
    private ExoPlayerWrapper player;
    /**
     * True while the user's finger is on the seek bar, so that the periodic refresh does not pull
     * the thumb away from the finger.
     */
    private boolean isPlayerSeeking;
    /**
     * Empty means no address has been resolved yet; requestReplayAddress only sends a request
     * while this is empty.
     */
    private String replayUrl;
    /**
     * Keeps the 20-second polling loop alive; it is cleared on success, after repeated API
     * failures, and in uninit.
     */
    private boolean keepGetUrl;
    private boolean isInit;
    /**
     * Shared by the success-with-bad-status path and the network-error path; polling gives up once
     * a failure arrives with the count already at 3, which is the fourth failure.
     */
    private int failedTryCount = 0;
    private boolean isSurfaceViewReady;
    private int index;
    private int prepareErrorCount = 0;
    /**
     * When set, spliceAddress ignores the play_url returned by the server and builds the path from
     * class info with a "_7" suffix.
     */
    private boolean isNew = false;

    /**
     * Base URL that every replay URL is prefixed with; switchReplayLine replaces it with a new
     * host.
     */
    private String replayServerHost;

    /**
     * Stores the UI views and creates the player wrapper with state INIT; all other public methods
     * except netStateChanged do nothing until this has run.
     */
    public void init(Context context, CustomExoPlayerView pptAreavedioView, LinearLayout replayBarLayout, ImageView replayStartIV, TextView replayTimeTV, SeekBar replayProcessSeekBar, TextView replayTimeTotalTV) {
        this.mContext = context;
        this.pptAreavedioView = pptAreavedioView;
        this.replayBarLayout = replayBarLayout;
        this.replayStartIV = replayStartIV;
        this.replayTimeTV = replayTimeTV;
        this.replayProcessSeekBar = replayProcessSeekBar;
        this.replayTimeTotalTV = replayTimeTotalTV;
        // Controls stay disabled until resetTimeDisplay learns a positive duration.
        enablePlayButton(false);

        // An empty URL is what allows the first address request to be sent.
        replayUrl = "";
        keepGetUrl = false;

        player = new ExoPlayerWrapper();
        player.init(context, pptAreavedioView);
        playerState = PublicEnum.PlayerState.INIT;

        replayProcessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds because the max is the duration, so the label tracks
                // the thumb during a drag as well as during playback.
                updateTimeLabel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Blocks updatePlayProcessDisplay from overwriting progress for the whole drag.
                isPlayerSeeking = true;
                Log.d("LCSDKLOG", "ReplayWrapper onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("LCSDKLOG", "ReplayWrapper onStopTrackingTouch");
                isPlayerSeeking = false;
                // The player is only sought once, on release, to the millisecond position under
                // the thumb.
                int progress = seekBar.getProgress();
                if (null != player && progress >= 0) {
                    player.seekTo(progress);
                }
            }
        });

        replayProcessSeekBar.setEnabled(false);
        replayStartIV.setEnabled(false);
        isInit = true;
    }

    /**
     * 开始准备回放。
     * 请求回放数据，初始化播放器，准备播放资源
     * 如果可以播放，UI部分可以显示（或打开播放页面），等待开始播放或暂停播放消息
     *
     * @param isNeedDelayGetData 是否延迟10秒后再开始获取回放地址
     */
    public void startPrepareForReplay(final ReplayWrapperNotify notify,
                                      boolean isNeedDelayGetData) {

        if (!isInit) {
            return;
        }

        if (null == pptAreavedioView) {
            return;
        }

        notifyBackToMain = notify;
        keepGetUrl = true;
        // Either a 10-second wait or an almost immediate start (1 ms) before the first address
        // request.
        int showDelayTime = (isNeedDelayGetData) ? 10000 : 1;
        // Posted on the video view so that the polling runs on that view's thread and needs no
        // separate timer.
        pptAreavedioView.postDelayed(new Runnable() {
            @Override
            public void run() {
                keepCheckReplayState();
            }
        }, showDelayTime);
    }

    /**
     * 开始播放回放
     */
    public void startPlayFromOut() {

        if (!isInit) {
            return;
        }

        Log.d("LCSDKLOG", "ReplayWrapper startPlayFromOut");
        startPlay(true);
    }

    /**
     * 暂停回放
     */
    public void pausePlay() {

        if (!isInit) {
            return;
        }

        // Pausing only makes sense from START; recoverPlay likewise only acts from PAUSE.
        if (playerState != PublicEnum.PlayerState.START) {
            return;
        }

        Log.d("LCSDKLOG", "ReplayWrapper pausePlay");
        startPlay(false);
    }

    /**
     * 恢复回放
     */
    public void recoverPlay() {

        if (!isInit) {
            return;
        }

        if (playerState != PublicEnum.PlayerState.PAUSE) {
            return;
        }

        Log.d("LCSDKLOG", "ReplayWrapper recoverPlay");
        startPlay(true);
    }

    /**
     * 网络变化通知
     *
     * @param isNetAlive 网络是否可用
     */
    public void netStateChanged(boolean isNetAlive) {
        if (null != player) {
            player.netStateChanged(isNetAlive);
        }
    }

    /**
     * 清除数据
     */
    public void uninit() {

        if (!isInit) {
            return;
        }

        // The teardown order matters. Clearing keepGetUrl ends the polling loop at its next tick,
        // cancelling the "apireplayurl" tag drops an in-flight address request, and NOTINIT makes
        // any later startPlay return.
        Log.d("LCSDKLOG", "ReplayWrapper uninit");
        if (null != player) {
            player.releasePlayer();
        }
        player = null;
        mContext = null;
        replayStartIV = null;
        replayTimeTV = null;
        replayProcessSeekBar = null;
        replayTimeTotalTV = null;
        notifyBackToMain = null;
        replayUrl = "";
        keepGetUrl = false;
        RequestManager.cancelPendingRequests("apireplayurl");
        playerState = PublicEnum.PlayerState.NOTINIT;
        pptAreavedioView = null;
        isInit = false;
    }

    /**
     * 保持检测回放状态，不停的去检测，直到得到URL停止
     */
    private void keepCheckReplayState() {

        // Sends a request and then reschedules itself every 20 seconds while keepGetUrl holds. The
        // request is asynchronous, so the reschedule happens regardless of the result, and a later
        // tick finds replayUrl set or keepGetUrl cleared and stops.
        if (keepGetUrl && isInit) {
            requestReplayAddress();
            pptAreavedioView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (keepGetUrl) {

                        keepCheckReplayState();
                    }
                }
            }, 20 * 1000);
        } else {
            return;
        }
    }

    /**
     * 拼接回放地址
     */
    private boolean spliceAddress(boolean isJoin, GetReplayDetailResult streamState) {
        if (isJoin) {
            String userToken = LiveClassManager.getInstance().getClassInfo().getUser().getUserToken();
            String classRoomId = LiveClassManager.getInstance().getClassInfo().getClassInfo().getInstitutionID();
            String relayRoomID = LiveClassManager.getInstance().getClassInfo().getClassInfo().getClassID();
            String teacherID = LiveClassManager.getInstance().getClassInfo().getClassInfo().getTeacherID();
            if (TextUtils.isEmpty(userToken)) {

                String path = "";


                if (!"0".equals(classRoomId)) {
                    classRoomId = "vod/zby/" + classRoomId;
                } else {
                    classRoomId = "vod/zby/";
                }
                path = classRoomId + "_" + relayRoomID;
                path += "_" + teacherID;
                // replayUrl is rebuilt from scratch here, which lets switchReplayLine call this
                // again with a new host.
                replayUrl = replayServerHost + "/";

                replayUrl += path;

                replayUrl += ".mp4";
            } else {
                return false;
            }
        } else {


            if (null != streamState) {
                String relayRoomId = streamState.getData().getPlay_url();
                if (isNew) {
                    String relayRoomID = LiveClassManager.getInstance().getClassInfo().getClassInfo().getClassID();
                    String teacherID = LiveClassManager.getInstance().getClassInfo().getClassInfo().getTeacherID();
                    String classRoomId = LiveClassManager.getInstance().getClassInfo().getClassInfo().getInstitutionID();
                    if (!"0".equals(classRoomId)) {
                        classRoomId = "vod/zby/" + classRoomId;
                    } else {
                        classRoomId = "vod/zby/";
                    }
                    relayRoomId = classRoomId + "_" + relayRoomID;
                    relayRoomId += "_" + teacherID;
                    relayRoomId += "_7";

                }
                replayUrl = replayServerHost + "/";
                replayUrl += relayRoomId;

                replayUrl += ".mp4";
            } else {
                Log.e("spliceAddress", "streamState is null");
                return false;
            }
        }
        return true;
    }

    /**
     * 请求回放地址
     */
    private void requestReplayAddress() {
        //  TODO 如果是长时间没有得到回放地址，则需要考虑错误状态返回给主界面（例如超过1分钟则进行错误回放）
        if (keepGetUrl && (TextUtils.isEmpty(replayUrl)) && isInit) {

            // The host is re-read on every poll. When it is empty, the listener is told the replay
            // does not exist; keepGetUrl stays true, so the next tick tries and notifies again.
            replayServerHost = CloudConfigManager.getInstance().getReplayServerAddress();
            Log.d("replay", "requestReplayAddress--->" + replayServerHost);
            if (TextUtils.isEmpty(replayServerHost)) {
                if (null != notifyBackToMain) {
                    notifyBackToMain.replayVedioNotExist();
                }
                return;
            }
            // 用户token为空时直接拼接回放地址，不再请求接口
            if (spliceAddress(true, null)) {
                keepGetUrl = false;
                replayReadyOnServer();
                return;
            }

            // 此地方是正常走的流程
            final String roomid = LiveClassManager.getInstance().getClassInfo().getClassInfo().getRealClassID();
            String requestAddress = CloudConfigManager.getInstance().getRelayStateAddress();
            Map<String, String> params = new HashMap<String, String>();
            WCRClassJoinInfo classInfo = LiveClassManager.getInstance().getClassInfo();
            String classRoomId = classInfo.getClassInfo().getInstitutionID();
            params.put("lesson_id", roomid);
            params.put("institution_id", classRoomId);
            params.put("user_id", classInfo.getUser().getUserId());
            params.put("third_token", classInfo.getUser().getUserToken());
            RequestManager.executeRequest(Request.Method.POST, requestAddress, GetReplayDetailResult.class, params, new Response.Listener<GetReplayDetailResult>
                    () {
                @Override
                public void onResponse(GetReplayDetailResult response) {
                    // The response can arrive after uninit, when the views and the player are
                    // already gone.
                    if (!isInit) {
                        return;
                    }
                    // Outer status "1" means the API call succeeded. Inner status "1" together
                    // with a matching lesson id means the replay is ready; otherwise keepGetUrl
                    // stays set and the next poll asks again.
                    if ("1".equals(response.getStatus())) {

                        if ("1".equals(response.getData().getStatus()) && roomid.startsWith(response.getData().getLesson_id())) {
                            // Kept so that switchReplayLine can rebuild a URL on a new host
                            // without asking the server again.
                            mGetReplayDetailResult = response;
                            spliceAddress(false, response);
                            keepGetUrl = false;
                            Log.d("LCSDKLOG", "ReplayWrapper get url success:" + replayUrl);
                            replayReadyOnServer();
                        } else {
                            FileLoger.Log("info", "replay is not prepare ready");
                            Log.d("LCSDKLOG", "ReplayWrapper replay is not prepare ready");
                        }
                    } else {
                        FileLoger.Log("error", "requestReplayAddress api error");
                        Log.d("LCSDKLOG", "ReplayWrapper requestReplayAddress api error");
                        // The count is checked before it is incremented, so counts 0, 1 and 2 keep
                        // polling and the failure seen at 3 stops it.
                        if (failedTryCount >= 3) {
                            keepGetUrl = false;
                            if (null != notifyBackToMain) {
                                notifyBackToMain.replayVedioNotExist();
                            }
                        }
                        failedTryCount++;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isInit) {
                        return;
                    }
                    if (failedTryCount >= 3) {
                        keepGetUrl = false;
                        if (null != notifyBackToMain) {
                            notifyBackToMain.replayVedioNotExist();
                        }
                        // A toast is shown only on the final network failure; earlier ones are
                        // only logged.
                        Toast.makeText(mContext, "requestReplayAddress error:" + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    failedTryCount++;
                    FileLoger.Log("error", "requestReplayAddress error:" + error.getMessage());
                    Log.d("LCSDKLOG", "requestReplayAddress error:" + error.getMessage());
                }
            }, "apireplayurl");
        } else {
            return;
        }
    }

    private GetReplayDetailResult mGetReplayDetailResult;

    /**
     * 此时获取到回放资源。
     */
    private void replayReadyOnServer() {
        // Called once a URL exists. It tells the listener, starts preparing the player and only
        // then installs the button's click handler.
        if (!isInit) {
            return;
        }
        if (null != notifyBackToMain) {
            notifyBackToMain.replayVedioReadyOnServer();
        }
        prepareResource();

        replayStartIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts as a toggle: pause if playing, otherwise tell the listener playback is
                // starting and then start.
                if (isPlayerPlaying()) {
                    startPlay(false);
                } else {
                    if (null != notifyBackToMain) {
                        notifyBackToMain.replayStart();
                    }
                    startPlay(true);
                }
            }
        });
    }

    /**
     * 准备回放资源
     */
    private void prepareResource() {

        // 加载播放源
        if (!isInit || player == null) {
            return;
        }

        // PREPARING lets the first "not loading" report move the state to READY and publish the
        // duration.
        playerState = PublicEnum.PlayerState.PREPARING;
        player.initializePlayer(replayUrl, false, new ExoPlayerWrapperNotify() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                // Fires once per PREPARING phase. It fires again after the end-of-media rewind,
                // because that rewind sets PREPARING again.
                if (playerState == PublicEnum.PlayerState.PREPARING && !isLoading) {
                    playerState = PublicEnum.PlayerState.READY;
                    vedioReadyForReplay();
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // playbackState 4: 播放结束
                if ((ReplayWrapper.this.playerState == PublicEnum.PlayerState.START
                        || ReplayWrapper.this.playerState == PublicEnum.PlayerState.PAUSE)
                        && playbackState == ExoPlayer.STATE_ENDED) {
                    // ExoPlayer.STATE_ENDED while started or paused. pausePlay only pauses from
                    // START, which switches the icon back to "start"; one second later the player
                    // is rewound to 0 and the controls are reset.
                    ReplayWrapper.this.pausePlay();
                    replayStartIV.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ReplayWrapper.this.player != null) {
                                ReplayWrapper.this.playerState = PublicEnum.PlayerState.PREPARING;
                                ReplayWrapper.this.player.seekTo(0);
                                ReplayWrapper.this.resetViewsToStopPlay();
                            }
                        }
                    }, 1000l);


                } else {
                    // onLoadError only records LOADERROR; the next state change from the player is
                    // what reports the replay as missing.
                    if (ReplayWrapper.this.playerState == PublicEnum.PlayerState.LOADERROR) {
                        notifyBackToMain.replayVedioNotExist();
                    }
                }
                FileLoger.Log("onPlayerStateChanged", "playbackState:" + playbackState);
            }

            @Override
            public void onLoadError() {
                playerState = PublicEnum.PlayerState.LOADERROR;
            }
        });
    }

    /**
     * 视频准备好了
     */
    private void vedioReadyForReplay() {

        if (!isInit) {
            return;
        }
        playerState = PublicEnum.PlayerState.READY;
        // Duration in milliseconds; it can still be 0 here, in which case updatePlayProcessDisplay
        // reads it again while playing.
        vedioDuration = player.getDuration();
        resetTimeDisplay(vedioDuration);
        if (null != notifyBackToMain) {
            notifyBackToMain.replayPrepareReady();
        }
    }

    /**
     * Enables the controls and fills the total label and the seek bar only for a positive
     * duration. For example, 125000 ms gives 125 s and "02:05"; the seek bar max is set to the raw
     * milliseconds and the position returns to 00:00.
     */
    private void resetTimeDisplay(long newDuration) {
        // 重新写其他地方被置灰的按钮 (only once the duration is known)
        enablePlayButton(newDuration > 0);

        if (null != replayTimeTotalTV && newDuration > 0) {
            int duration = (int) (newDuration / 1000);
            int min = duration / 60;
            int sec = duration % 60;
            String time = String.format(Locale.ENGLISH, "%02d:%02d", min, sec);
            replayTimeTotalTV.setText(time);
        }

        if ((null != replayProcessSeekBar) && newDuration > 0) {
            replayProcessSeekBar.setMax((int) newDuration);
            replayProcessSeekBar.setEnabled(true);
            replayStartIV.setEnabled(true);
            replayProcessSeekBar.setProgress(0);
            updateTimeLabel(0);
        }
    }

    /**
     * Disables the controls and then lets resetTimeDisplay enable them again with progress at 0,
     * provided the duration is known.
     */
    private void resetViewsToStopPlay() {
        enablePlayButton(false);
        resetTimeDisplay(vedioDuration);
    }

    /**
     * 开始或者暂停播放回放
     * @param isStart true 开始播放，false 暂停播放
     */
    private void startPlay(boolean isStart) {

        // No playback change before the player exists or after teardown. Every other state passes,
        // including PREPARING, READY and PAUSE.
        if (null == replayStartIV
                || !isInit || playerState == PublicEnum.PlayerState.INIT
                || playerState == PublicEnum.PlayerState.NOTINIT
                || playerState == PublicEnum.PlayerState.RELEASE) {

            return;
        }

        if (isStart) {
            if (null != player) {
                Log.d("LCSDKLOG", "ReplayWrapper player start");
                ReportManager.reportReplayStartEvent();
                player.start();
                playerState = PublicEnum.PlayerState.START;
                replayStartIV.setImageResource(R.drawable.fc_seletor_replay_stop);
                // Starts the once-a-second progress refresh, which ends on its own when the state
                // leaves START.
                startUpdateProcessDisplay();
            }
        } else {
            // A pause is issued only when the player reports that it is playing, so the state and
            // icon change only then.
            if (isPlayerPlaying()) {
                Log.d("LCSDKLOG", "ReplayWrapper player pause");
                ReportManager.reportReplayPauseEvent();
                player.pause();
                playerState = PublicEnum.PlayerState.PAUSE;
                replayStartIV.setImageResource(R.drawable.fc_selector_replay_start);
            }
        }
    }

    /**
     * 播放器是否正在播放回放呢
     */
    private boolean isPlayerPlaying() {

        return (null != player && player.isPlaying());
    }

    /**
     * 刷新播放进度
     */
    private void updatePlayProcessDisplay() {

        if (!isInit) {
            return;
        }
        // If the duration was not known at prepare time, it is fetched again here, and the
        // controls become enabled once it turns positive.
        long currentPos = player.getCurrentPosition();
        if (vedioDuration <= 0) {
            vedioDuration = player.getDuration();
            resetTimeDisplay(vedioDuration);

        }
        // While the user drags the seek bar the thumb and label follow the finger, not the player.
        if ((currentPos >= 0) && !isPlayerSeeking) {

            replayProcessSeekBar.setProgress((int) currentPos);
            updateTimeLabel((int) currentPos);
        }
    }

    /**
     * Formats milliseconds as mm:ss after clamping to the duration. For example, 65400 ms becomes
     * 65 s and then "01:05"; minutes are not wrapped into hours.
     */
    private void updateTimeLabel(int currentPosInt) {
        if (null == replayTimeTV) {
            return;
        }

        if (vedioDuration > 0 && currentPosInt > vedioDuration) {
            currentPosInt = (int) vedioDuration;
        }
        currentPosInt /= 1000;
        int min = currentPosInt / 60;
        int sec = currentPosInt % 60;

        String currentPos = String.format(Locale.ENGLISH, "%02d:%02d", min, sec);
        replayTimeTV.setText(currentPos);
    }

    /**
     * 开始更新播放进度
     */
    private void startUpdateProcessDisplay() {

        // Refreshes progress and reposts itself every second until the state is no longer START or
        // the view has been cleared in uninit.
        if (null == pptAreavedioView || playerState != PublicEnum.PlayerState.START) {
            return;
        }

        updatePlayProcessDisplay();
        pptAreavedioView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startUpdateProcessDisplay();
            }
        }, 1000);
    }

    private void enablePlayButton(boolean enable) {
        if (null != replayStartIV) {
            replayStartIV.setEnabled(enable);
        }
        if (null != replayProcessSeekBar) {
            replayProcessSeekBar.setEnabled(enable);
        }
    }

    /**
     * 切换线路
     *
     * @param url 新线路的地址，取其中的主机部分
     */
    public void switchReplayLine(String url) {
        if (TextUtils.isEmpty(url)) {
            Log.e("switchLine", "url is null");
            return;
        }
        String[] group = url.split("/");
        if (group.length < 3) {
            Log.e("switchLine", Arrays.toString(group) + " size:" + group.length);
            return;
        }
        // The scheme is always http, whatever the scheme of the given URL.
        replayServerHost = "http://" + group[2];
        // Tries the no-token form first, then the form built from the stored API response. If
        // neither can be built, the player keeps its current URL.
        if (spliceAddress(true, null)) {
            player.switchPlayerUrl(replayUrl);
        } else if (spliceAddress(false, mGetReplayDetailResult)) {
            player.switchPlayerUrl(replayUrl);
        }

    }

    /**
     * 播放准备出错的监听器
     */
    public interface OnPrepareErrorListener {
        /**
         * Receives whether preparing the media failed.
         */
        public void onPrepareError(boolean hasError);
    }

    /**
     * Forwarded only while a player exists, that is after init and before uninit.
     */
    public void setOnPrepareListener(OnPrepareErrorListener listener) {
        if (player != null) {
            player.setOnPrepareListener(listener);
        }
    }

    /**
     * spliceAddress reads this flag when the API response is handled and when the line is
     * switched, so it must be set before those moments to change the URL.
     */
    public void setNew(boolean aNew) {
        isNew = aNew;
    }
}
