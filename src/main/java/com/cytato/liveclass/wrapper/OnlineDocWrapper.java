/*
 * Routes online-document commands from the message channel to the right renderer. processMessage
 * parses the command name and drops openDoc and gotoDocPage commands aimed at another user. It
 * then dispatches to web documents (OnlinePPTExcutor over the CustomWebView and ScribbleView),
 * video (doc type 7) or audio (doc type 8); the two players are separate OnlineMediaDocExcutor
 * instances. docInfoHolder keeps the local record of open documents, and close, control and
 * geometry commands look up a document's type there by ID. Video geometry is stored as ratios of
 * the teacher's document area and reapplied to the portrait or landscape PPT area size whenever
 * the orientation changes. init must come first, the players and executor are created on first
 * use, and after uninit all input is ignored.
 */
package com.cytato.liveclass.wrapper;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cytato.liveclass.R;
import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.liveclass.entity.OnlineDocCmdClose;
import com.cytato.liveclass.entity.OnlineDocCmdDocSyncReq;
import com.cytato.liveclass.entity.OnlineDocCmdGoto;
import com.cytato.liveclass.entity.OnlineDocCmdOpen;
import com.cytato.liveclass.entity.OnlineDocCmdPlayControl;
import com.cytato.liveclass.entity.OnlineDocCmdSyncPos;
import com.cytato.liveclass.entity.OnlineDocCmdTypeParser;
import com.cytato.liveclass.entity.OnlineDocInfosHolder;
import com.cytato.liveclass.entity.ScrollPageMsg;
import com.cytato.liveclass.interfaces.webview.OnlineNotifyInterface;
import com.cytato.liveclass.manager.LiveClassManager;
import com.cytato.liveclass.manager.MsgChannelManager;
import com.cytato.liveclass.manager.ReportManager;
import com.cytato.liveclass.utils.FileLoger;
import com.cytato.liveclass.utils.Json;
import com.cytato.liveclass.widget.CustomExoPlayerView;
import com.cytato.liveclass.widget.CustomWebView;
import com.cytato.scribble.ScribbleView;

import java.util.Locale;

public class OnlineDocWrapper {
    private final String TAG = "OnlineDocWrapper";

    private Context mContext;
    private ScribbleView scribbleView;

    CustomWebView mWebView;
    ImageView audioPlayingHintView;
    private boolean mIsInit;

    OnlineNotifyInterface notifyToMain;
    /**
     * Local record of open documents. It maps a document ID to its type and gives the open
     * document ID for a type, which close, control, geometry and teacher-offline handling rely on.
     */
    OnlineDocInfosHolder docInfoHolder = new OnlineDocInfosHolder();

    /**
     * Created on the first web document open, so gotoDocPage and scrollPage commands arriving
     * before that are dropped.
     */
    OnlinePPTExcutor onlinePPTExcutor;
    CustomExoPlayerView mVedioPPTView;
    CustomExoPlayerView mAudioPPTView;
    /**
     * Sequence number used as the request ID of each document sync request: the first is "1", the
     * next "2", and so on.
     */
    private int index = 1;
    /**
     * Portrait PPT area in pixels, set by setPPTAreaSize; while these are still 0 the video view
     * is laid out at size 0.
     */
    int pptAreaWidth = 0;
    int pptAreaHeigh = 0;
    int pptAreaWidthLandscape = 0;//横屏pptAreaWidth
    int pptAreaHeighLandscape = 0;//横屏pptAreaHeigh

    /**
     * Video position and size as fractions of the teacher's document area, set by
     * updateVedioPosition; all four stay 0 until the first geometry command.
     */
    double widthRatio = 0;
    double heighRatio = 0;
    double posxRatio = 0;
    double posyRatio = 0;
    /**
     * Compared with Configuration.ORIENTATION_LANDSCAPE.
     */
    int curOriatation = Configuration.ORIENTATION_PORTRAIT;

    OnlineMediaDocExcutor mp3Player;
    OnlineMediaDocExcutor mp4Player;


    public void init(Context context, ScribbleView scribbleView, CustomWebView webview
            , CustomExoPlayerView audioView
            , CustomExoPlayerView exoPlayerView
            , ImageView audioPlayingView
            , OnlineNotifyInterface notifyInterface) {
        this.mContext = context;
        mWebView = webview;
        mAudioPPTView = audioView;
        mVedioPPTView = exoPlayerView;
        audioPlayingHintView = audioPlayingView;
        this.scribbleView = scribbleView;
        notifyToMain = notifyInterface;
        mIsInit = true;
        FileLoger.Log(TAG, "OnlineDocWrapper init");

    }

    /**
     * Must be called before geometry commands arrive, or the video view is sized from zeros.
     */
    public void setPPTAreaSize(int width, int heigh, int widthLandscape, int heightLandscape) {
        this.pptAreaWidth = width;
        this.pptAreaHeigh = heigh;
        this.pptAreaWidthLandscape = widthLandscape;
        this.pptAreaHeighLandscape = heightLandscape;
    }

    /**
     * Only the orientation changes here; the stored ratios are reapplied to the matching area
     * size.
     */
    public void onOrientationChanged(int oriatation) {
        curOriatation = oriatation;
        changeVedioViewPosAndSize();
    }

    /**
     * After this, processMessage and teacherStateChanged ignore all input. The media players are
     * released and the executors let go.
     */
    public void uninit() {
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        if (mp3Player != null) {
            mp3Player.releasePlayer();
        }
        if (mp4Player != null) {
            mp4Player.releasePlayer();
        }
        mp3Player = null;
        mp4Player = null;
        onlinePPTExcutor = null;
        mContext = null;
        mWebView = null;
        mIsInit = false;
        FileLoger.Log(TAG, "OnlineDocWrapper uninit");

    }

    public void activityPause() {
        if (mp3Player != null) {
            mp3Player.activityPause();
        }
        if (mp4Player != null) {
            mp4Player.activityPause();
        }
        FileLoger.Log(TAG, "activityPause");

    }

    public void activityResume() {
        if (mp3Player != null) {
            mp3Player.activityResume();
        }
        if (mp4Player != null) {
            mp4Player.activityResume();
        }
        FileLoger.Log(TAG, "activityResume");

    }


    /**
     * When the teacher goes offline, the open audio and video documents are closed. closeDocInner
     * ignores an empty ID, so this does nothing if neither is open.
     */
    public void teacherStateChanged(boolean isOnline) {
        if (!mIsInit) return;
        //如果老师下线，那么关闭音视频
        if (!isOnline) {
            //1.audio
            closeDocInner(8, docInfoHolder.getOpendDocID(8));
            //2.vedio
            closeDocInner(7, docInfoHolder.getOpendDocID(7));
        }
    }

    public void processMessage(String topic, String jsonData) {
        if (!mIsInit) return;

        // A new parser for each message; it only extracts the command name, and the matching typed
        // class is then parsed from the same JSON.
        OnlineDocCmdTypeParser parser = new OnlineDocCmdTypeParser();
        // The local user ID, compared with a command's targetUser.
        String id = LiveClassManager.getInstance().getClassInfo().getUser().getUserId();
        parser.parseType(jsonData);
        if (TextUtils.equals(parser.getCmd(), "openDoc")) {
            OnlineDocCmdOpen openCmd = Json.get().toObject(jsonData, OnlineDocCmdOpen.class);
            ReportManager.reportOpenDocMessage(openCmd.getCommand().getDocID(), openCmd.getCommand().getDocType());
            // An empty targetUser means the command is for everyone; otherwise only the named user
            // handles it.
            if (!TextUtils.isEmpty(openCmd.getCommand().getTargetUser())
                    && !openCmd.getCommand().getTargetUser().equals(id)) {
                return;
            }
            //1.1同步文档
            sendDocSyncRequest(openCmd.getCommand().getDocID());
            //1.2更新文档信息
            docInfoHolder.addToLocalDocInfo(openCmd);
            //1.3打开
            openDoc(openCmd);
        } else if (TextUtils.equals(parser.getCmd(), "gotoDocPage")) {
            OnlineDocCmdGoto gotoCmd = Json.get().toObject(jsonData, OnlineDocCmdGoto.class);
            if (!TextUtils.isEmpty(gotoCmd.getCommand().getTargetUser())
                    && !gotoCmd.getCommand().getTargetUser().equals(id)) {
                return;
            }
            gotoSlideWebPPT(gotoCmd);
        } else if (TextUtils.equals(parser.getCmd(), "updateDocGeometry")) {
            // Geometry, play control, remove and scroll commands are not filtered by targetUser.
            OnlineDocCmdSyncPos syncPos = Json.get().toObject(jsonData, OnlineDocCmdSyncPos.class);
            updateVedioPosition(syncPos);
        } else if (TextUtils.equals(parser.getCmd(), "updateAVDocControl")) {
            OnlineDocCmdPlayControl playControl = Json.get().toObject(jsonData, OnlineDocCmdPlayControl.class);
            controlMediaDoc(playControl);
        } else if (TextUtils.equals(parser.getCmd(), "removeDoc")) {
            closDoc(Json.get().toObject(jsonData, OnlineDocCmdClose.class));
        } else if (TextUtils.equals(parser.getCmd(), "activateDoc")) {
            // activateDoc is not handled
        } else if (TextUtils.equals(parser.getCmd(), "scrollPage")) {
            ScrollPageMsg scrollPageMsg = Json.get().toObject(jsonData, ScrollPageMsg.class);
            // Scroll commands are dropped until a web document has been opened.
            if (onlinePPTExcutor != null) {
                onlinePPTExcutor.scrolllPage(scrollPageMsg.getCommand().getRate());
            }
        }
    }


    private void openDoc(OnlineDocCmdOpen openCmd) {
        int docType = openCmd.getCommand().getDocType();
        // Web-rendered types are checked first; types 7 and 8 go to the video and audio players,
        // and any other type is ignored.
        if (OnlineDocInfosHolder.isDocOpenedWithWebview(docType)) {
            openWebPPT(openCmd);
            FileLoger.Log(TAG, "openWebPPT");
        } else if (docType == 7) {
            openVedioDoc(openCmd);
            FileLoger.Log(TAG, "openVedioDoc");
        } else if (docType == 8) {
            openAudioDoc(openCmd);
            FileLoger.Log(TAG, "openAudioDoc");
        }
    }

    private void closDoc(OnlineDocCmdClose closeCmd) {
        if (closeCmd == null) return;
        String docId = closeCmd.getCommand().getDocID();
        // The close command carries only an ID, so the type comes from the local record.
        int docType = docInfoHolder.getDocType(docId);
        closeDocInner(docType, docId);
        reportDocOperate("close_doc", docId, docType);
    }

    private void updateVedioPosition(OnlineDocCmdSyncPos syncPos) {
        // Acts only when the video player exists and the ID is recorded as a video (type 7).
        if (syncPos == null || mp4Player == null) return;
        String docId = syncPos.getCommand().getDocID();
        if (docInfoHolder.getDocType(docId) != 7) return;

        if (syncPos.getCommand().getFullScreen() == 1) {
            //全屏
            posxRatio = 0;
            posyRatio = 0;
            widthRatio = 1;
            heighRatio = 1;
            FileLoger.Log(TAG, "updateVedioPosition fullscreen");

        } else {
            // Teacher's area width; its height is taken as 3/4 of it. For example, cw 800 gives h
            // 600, and x 200, y 150, w 400, h 300 give ratios 0.25, 0.25, 0.5, 0.5.
            int w = syncPos.getCommand().getCw();
            // A zero or negative width would make the ratio divisions meaningless, so the message
            // is ignored.
            if (w <= 0) return;
            int h = 3 * w / 4; //视频区域高度按宽度的3/4计算
            //非全屏
            int x = syncPos.getCommand().getX();
            int y = syncPos.getCommand().getY();
            int width = syncPos.getCommand().getW();
            int heigh = syncPos.getCommand().getH();
            posxRatio = (x + 0.0) / (w + 0.0);
            posyRatio = (y + 0.0) / (h + 0.0);
            widthRatio = (width + 0.0) / (w + 0.0);
            heighRatio = (heigh + 0.0) / (h + 0.0);
        }
        // Applied at once, but only if the video view is currently visible.
        changeVedioViewPosAndSize();
    }

/******************************************** Webview ********************************************/

    private void openWebPPT(OnlineDocCmdOpen openCmd) {
        if (openCmd == null || mWebView == null) return;
        if (onlinePPTExcutor == null) {
            onlinePPTExcutor = new OnlinePPTExcutor();
            onlinePPTExcutor.init(mContext, mWebView, scribbleView);
        }

        onlinePPTExcutor.openDoc(openCmd);
        if (notifyToMain != null) {
            notifyToMain.onOpenDoc(openCmd.getCommand().getDocID());
            // Web types other than the web PPT itself are reported as turned to page 0, step 0 as
            // soon as they open.
            if (OnlineDocInfosHolder.isDocOpenedWithWebviewExcludeWebPPT(openCmd.getCommand().getDocType())) {
                //打开直接跳到第一页
                notifyToMain.onPageFlip(openCmd.getCommand().getDocID(), 0, 0);
            }
        }
    }


    private void gotoSlideWebPPT(OnlineDocCmdGoto gotoCmd) {
        if (gotoCmd == null || mWebView == null || onlinePPTExcutor == null) return;

        onlinePPTExcutor.gotoSlide(gotoCmd);
        if (notifyToMain != null) {
            notifyToMain.onPageFlip(gotoCmd.getCommand().getDocID(), gotoCmd.getCommand().getPageIndex(), gotoCmd.getCommand().getStepIndex());
        }
        // The local record keeps the latest page and step for the document.
        docInfoHolder.updateLocalDocInfo(gotoCmd.getCommand().getDocID(), gotoCmd.getCommand().getPageIndex(), gotoCmd.getCommand().getStepIndex());
    }

    /******************************************** ExtPlayer ********************************************/

    private void openVedioDoc(OnlineDocCmdOpen openCmd) {
        if (mp4Player == null) {
            mp4Player = new OnlineMediaDocExcutor();
            mp4Player.init(mContext, mVedioPPTView);
        }
        String curId = openCmd.getCommand().getDocID();
        // ID of the document this player last opened; curId is compared against it, so it must be
        // non-null.
        String oldId = mp4Player.getDocInfo().getDocId();
        // Reopening the same video skips the stop-and-close step.
        if (!curId.equals(oldId)) {
            //打开的新视频和已在播放的视频不同，先停止当前播放
            mp4Player.playControl(oldId, 2, 0);
            int oldDocType = docInfoHolder.getDocType(oldId);
            closeDocInner(oldDocType, oldId);
            reportDocOperate("close_doc", oldId, oldDocType);
        }
        // Made visible before opening, because changeVedioViewPosAndSize only resizes a visible
        // view.
        mVedioPPTView.setVisibility(View.VISIBLE);
        mp4Player.openDoc(openCmd);

    }

    private void openAudioDoc(OnlineDocCmdOpen openCmd) {
        if (mp3Player == null) {
            mp3Player = new OnlineMediaDocExcutor();
            mp3Player.init(mContext, mAudioPPTView);
        }
        mp3Player.openDoc(openCmd);
        if (audioPlayingHintView != null) audioPlayingHintView.setVisibility(View.VISIBLE);
    }

    /**
     * An empty ID is a no-op, which lets callers pass lookups that found nothing.
     */
    private void closeDocInner(int docType, String docId) {
        if (TextUtils.isEmpty(docId)) return;
        if (OnlineDocInfosHolder.isDocOpenedWithWebview(docType)) {
            onlinePPTExcutor.closeDoc(docId);
        } else if (docType == 8) {
            mp3Player.closeDoc(docId);
            if (audioPlayingHintView != null) audioPlayingHintView.setVisibility(View.GONE);
        } else if (docType == 7) {
            if (mp4Player != null) {
                mp4Player.closeDoc(docId);
            }
            if (mVedioPPTView != null) {
                mVedioPPTView.setVisibility(View.GONE);
            }
        }
        // The local record is cleared for any type, including types no branch above handled.
        docInfoHolder.removeLocalDocInfo(docType, docId);
    }

    private void controlMediaDoc(OnlineDocCmdPlayControl playCmd) {
        if (playCmd == null) return;
        String docId = playCmd.getCommand().getDocID();
        int playState = playCmd.getCommand().getPlayState();
        int position = playCmd.getCommand().getPosition();
        int docType = docInfoHolder.getDocType(docId);
        // Commands for IDs that are not recorded as type 7 or 8, or whose player has not been
        // created, are dropped.
        if (docType == 7 && mp4Player != null) {
            mp4Player.playControl(docId, playState, position);
        } else if (docType == 8 && mp3Player != null) {
            mp3Player.playControl(docId, playState, position);

            if (audioPlayingHintView != null) changeAudioPlayStateIcon(playState);
        }
    }


    private void sendDocSyncRequest(String docId) {
        if (TextUtils.isEmpty(docId)) return;
        OnlineDocCmdDocSyncReq docSyncReq = new OnlineDocCmdDocSyncReq();
        OnlineDocCmdDocSyncReq.Command cmd = new OnlineDocCmdDocSyncReq.Command();
        // The current index is formatted in ENGLISH locale as plain decimal digits.
        String requestId = String.format(Locale.ENGLISH, "%d", index);
        String userId = LiveClassManager.getInstance().getClassInfo().getUser().getUserId();
        cmd.setRequestID(requestId);
        cmd.setDocID(docId);
        cmd.setFrom(userId);
        docSyncReq.setCommand(cmd);
        String json = Json.get().toJson(docSyncReq);
        // Sent as a directional message to the teacher only; a failure is just logged.
        String teacherId = LiveClassManager.getInstance().getClassInfo().getClassInfo().getTeacherID();
        MsgChannelManager.getInstance().sendDirectionalMsg(json, teacherId, new MsgChannelManager.SendListener() {
            @Override
            public void OnResponse(MsgResultBase result) {
                if (!result.isSuccess()) {
                    FileLoger.Log("error", "sendDocSyncRequest faile");
                }
            }
        });
        // Incremented right after sending, without waiting for the result, so each request gets a
        // new ID.
        index++;
    }

    private void changeVedioViewPosAndSize() {
        if (mVedioPPTView != null && mVedioPPTView.getVisibility() == View.VISIBLE) {
            int pptAreaLogicWidth = pptAreaWidth;
            int pptAreaLogicHeigh = pptAreaHeigh;
            // For example, a 1080x810 area with ratios 0.25, 0.25, 0.5, 0.5 gives a 540x405 view
            // with margins 270 and 202, since 202.5 is truncated.
            if (curOriatation == Configuration.ORIENTATION_LANDSCAPE) {
                //横屏
                pptAreaLogicWidth = pptAreaWidthLandscape;
                pptAreaLogicHeigh = pptAreaHeighLandscape;
            }
            int width = (int) ((pptAreaLogicWidth + 0.0) * widthRatio);
            int heigh = (int) ((pptAreaLogicHeigh + 0.0) * heighRatio);
            int mg_left = (int) ((pptAreaLogicWidth + 0.0) * posxRatio);
            int mg_top = (int) ((pptAreaLogicHeigh + 0.0) * posyRatio);
            // The margins position the view from the top-left of its FrameLayout parent.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, heigh);
            lp.setMargins(mg_left, mg_top, 0, 0);
            mVedioPPTView.setLayoutParams(lp);
        }
    }

    private void changeAudioPlayStateIcon(int playState) {
        // State 1 shows the pause icon; state 2 and every other state show the normal icon.
        if (playState == 1) {
            audioPlayingHintView.setImageResource(R.drawable.fc_play_mp3_pause);
        } else if (playState == 2) {
            audioPlayingHintView.setImageResource(R.drawable.fc_play_mp3_normal);
        } else {
            audioPlayingHintView.setImageResource(R.drawable.fc_play_mp3_normal);

        }
    }

    private void reportDocOperate(String key, String docID, int type) {
        // For example, closing document "d1" of type 7 reports "docid-d1,7".
        ReportManager.reportKeyEvent(key, String.format(Locale.ENGLISH, "docid-%s,%d", docID, type));
    }

}
