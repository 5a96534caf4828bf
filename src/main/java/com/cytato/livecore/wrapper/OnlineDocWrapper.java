/*
 * Routes document commands from the live room to the right presenter. Types 4 and 5 go to the web
 * slide executor and the whiteboard, type 7 to a video player and type 8 to an audio player. Every
 * opened command is kept in a map keyed by document ID, and later play/pause, geometry and removal
 * messages look up the type there to pick the player. init must run before openDoc, since the sync
 * request reads the live room and both media executors are created in init. Each open also sends a
 * sync request to the teacher and reports the open.
 */
package com.cytato.livecore.wrapper;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;
import com.cytato.livecore.context.LiveRoom;
import com.cytato.livecore.entity.DocCmd;
import com.cytato.livecore.entity.GotoDocPageCmd;
import com.cytato.liveclass.entity.MsgResultBase;
import com.cytato.liveclass.entity.OnlineDocCmdDocSyncReq;
import com.cytato.livecore.entity.OnlineDocGeometry;
import com.cytato.livecore.entity.ScrollPageMsg;
import com.cytato.livecore.entity.UpdateAVDocControl;
import com.cytato.livecore.manager.MsgChannelManager;
import com.cytato.livecore.manager.ReportManager;
import com.cytato.livecore.ui.component.CustomExoPlayerView;
import com.cytato.liveclass.utils.Json;
import com.cytato.livecore.wrapper.excutor.OnlinePPTExcutor;
import com.cytato.scribble.ScribbleView;
import com.cytato.scribble.newservice.ScribbleManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 文档打开、删除、翻页同步。
 */

public class OnlineDocWrapper {

    // 文档（包含图片文档）
    private OnlinePPTExcutor onlinePPTExcutor;
    private CustomExoPlayerView mAudioPPTView;
    private CustomExoPlayerView mVideoPPTView;
    private OnlineMediaDocExcutor mp3Player;
    private OnlineMediaDocExcutor mp4Player;
    private ScribbleView scribbleView;
    /**
     * Document ID to the command that opened it; entries stay until removeDoc, and reopening the
     * same ID replaces the earlier command.
     */
    private Map<String, DocCmd> openDocMap;
    private LiveRoom liveRoom;
    /**
     * Counter for sync request IDs, so requests from one instance are numbered "0", "1", "2" and
     * so on.
     */
    private int index;
    private Context context;
    private ImageView mp3View;//音频icon

    public OnlineDocWrapper() {
        openDocMap = new HashMap<>();
        onlinePPTExcutor = new OnlinePPTExcutor();
    }

    public void openDoc(DocCmd docCmd) {
        openDocMap.put(docCmd.getDocID(), docCmd);//在openPptAudio和openPptVideo调用之前先放入map
        sendDocSyncRequest(docCmd.getDocID());
        // Types 4 and 5 share the web slide path. Types other than 4, 5, 7 and 8 open nothing but
        // are still stored, synced and reported.
        if(docCmd.getDocType()==5||docCmd.getDocType()==4) {
            openWebPPT(docCmd);
        }else if (docCmd.getDocType()==7) {
            openPptVideo(docCmd);
        }else if(docCmd.getDocType()==8){
            openPptAudio(docCmd);
        }
        ReportManager.reportDocOpen(docCmd.getDocID(),String.valueOf(docCmd.getDocType()),docCmd.getDocUrl());

    }
    /**
     * 向老师发送文档同步请求
     * @param docId 文档ID
     */
    private void sendDocSyncRequest(String docId) {
        // A null or empty ID sends no request, but openDoc still continues with the open.
        if (TextUtils.isEmpty(docId))
            return;
        OnlineDocCmdDocSyncReq onlineDocCmdDocSyncReq = new OnlineDocCmdDocSyncReq();
        OnlineDocCmdDocSyncReq.Command command = new OnlineDocCmdDocSyncReq.Command();
        // The counter is read and then incremented; the English locale keeps the digits ASCII.
        String requestId = String.format(Locale.ENGLISH, "%d", index++);
        String selfId = liveRoom.getWcrsdkContext().getJoinRoomInfo().getUser().getUserId();
        command.setRequestID(requestId);
        command.setDocID(docId);
        command.setFrom(selfId);
        onlineDocCmdDocSyncReq.setCommand(command);
        String msg = Json.get().toJson(onlineDocCmdDocSyncReq);
        // The request is a directional message to the teacher only, not a broadcast.
        String realToId = liveRoom.getWcrsdkContext().getJoinRoomInfo().getClassInfo().getTeacherID();
        MsgChannelManager.getInstance().sendDirectionalMsg(msg, realToId, new MsgChannelManager.SendListener() {

            @Override
            public void OnResponse(MsgResultBase msgResultBase) {
                // A failed send is only logged and not retried.
                if (!msgResultBase.isSuccess())
                    Logger.d("sendDocSyncRequest faile");
            }
        });
    }
    /**
     * Both media executors size themselves against the same web view. Only the audio executor gets
     * the icon view, and that null or non-null icon decides whether an executor lays out a video
     * window or an icon.
     */
    public void init(WebView webView, ScribbleView scribbleView, LiveRoom liveRoom, CustomExoPlayerView videoPPTView, CustomExoPlayerView audioPPTView, ImageView imgMp3View) {
        this.liveRoom = liveRoom;
        context = liveRoom.getWcrsdkContext().getContext();
        this.scribbleView = scribbleView;
        mVideoPPTView = videoPPTView;
        mAudioPPTView = audioPPTView;
        mp3View = imgMp3View;
        onlinePPTExcutor.init(webView, scribbleView);

        mp3Player = new OnlineMediaDocExcutor();
        mp3Player.init(context, webView, mAudioPPTView, imgMp3View);
        // Seek bars are disabled on both players, so their progress bars cannot be dragged.
        mp3Player.setSeekBarEnable(false);

        mp4Player = new OnlineMediaDocExcutor();
        mp4Player.init(context, webView, mVideoPPTView, null);
        mp4Player.setSeekBarEnable(false);
    }

    private void openWebPPT(DocCmd docCmd) {
        onlinePPTExcutor.openDoc(docCmd);
        // The whiteboard is opened under the same document ID, which gotoSlideWebPPT later uses to
        // switch its page.
        ScribbleManager.getsInstance().openDoc(scribbleView, docCmd.getDocID());
    }

    private void openPptVideo(DocCmd docCmd) {
        mp4Player.setSongName(false,null);
        mp4Player.openMedia(docCmd);
    }

    private void openPptAudio(DocCmd docCmd) {
        mp3Player.openMedia(docCmd);
    }

    /**
     * 给文档滚屏
     * @param scrollPageMsg 滚屏消息
     */
    public void scrolllPage(ScrollPageMsg scrollPageMsg) {
        onlinePPTExcutor.scrolllPage(scrollPageMsg);
    }

    /**
     * 文档翻页，并切换画板页面
     *@param gotoDocPageCmd 翻页消息
     */
    public void gotoSlideWebPPT(GotoDocPageCmd gotoDocPageCmd) {
        onlinePPTExcutor.gotoSlide(gotoDocPageCmd);
        // Two whiteboard page managers exist; both receive the same document ID and page index.
        if (ScribbleManager.getsInstance().isNew()) {
            ScribbleManager.getsInstance().getNewPageManager().showPage(gotoDocPageCmd.getDocID(), gotoDocPageCmd.getPageIndex());
        } else {
            ScribbleManager.getsInstance().getOldPageManager().showPage(gotoDocPageCmd.getDocID(), gotoDocPageCmd.getPageIndex());
        }
    }

    /**
     * 删除doc
     * @param docID 文档ID
     */
    public void removeDoc(String docID) {
        // The entry is removed first, so later play/pause or geometry messages for this ID find
        // nothing and are ignored.
        DocCmd docCmd = openDocMap.remove(docID);
        if (docCmd==null) {
            Logger.e("DocCmd is null");
            return;
        }
        if (docCmd.getDocType() == 7) {
            // fullScreen 2 zeroes every ratio, which collapses the video view or hides the icon at
            // the origin, and then playback is paused. The player itself is kept for the next
            // open.
            mp4Player.adjustPptVideo(2, 0, 0, 0, 0, 0);
            mp4Player.setPlayWhenReady(false);
        } else if (docCmd.getDocType() == 8) {
            mp3Player.adjustPptVideo(2, 0, 0, 0, 0, 0);
            mp3Player.setPlayWhenReady(false);
        }
    }

    /**
     *播放或暂停（music & movie）
     *
     */
    public void playOrPause(UpdateAVDocControl updateAVDocControl) {
        String docID = updateAVDocControl.getDocID();
        DocCmd docCmd= openDocMap.get(docID);
        if (docCmd==null) {
            Logger.e("DOC NOT EXIST!");
            return;
        }
        // Two separate checks; a stored document of any other type gets no action.
        if (docCmd.getDocType() == 7)
            mp4Player.playOrPause(updateAVDocControl);
        if (docCmd.getDocType() == 8)
            mp3Player.playOrPause(updateAVDocControl);
    }

    /**
     * True only when the local player is paused at a nonzero position and the message says playing
     * (1) from position 0. For example, local paused at 12000 ms and a message of state 1,
     * position 0 gives true.
     */
    private boolean isSendRequest(OnlineMediaDocExcutor player, UpdateAVDocControl updateAVDocControl) {
        boolean currentPlayState = player.getPlayWhenReady();
        long playerPosition = player.getPlayerPosition();
        int srcPlayState = updateAVDocControl.getPlayState();
        long srcPosition = updateAVDocControl.getPosition();
        if ((playerPosition != 0 && !currentPlayState && srcPlayState==1 && srcPosition==0)) {
            return true;
        }
        return false;
    }

    /**
     * The player position is in milliseconds and the message position is in seconds, hence the
     * ×1000. For example, a player at 12500 ms and a message of 10 gives 2500.
     */
    public long getPositionDiff(OnlineMediaDocExcutor player,UpdateAVDocControl updateAVDocControl) {
        return Math.abs(player.getPlayerPosition() - (updateAVDocControl.getPosition() * 1000));
    }
    /**
     * 调整音频、视频在画板上的显示布局与大小
     *
     */
    public void adjustPptVideo(OnlineDocGeometry geometry) {
        String docID = geometry.getDocID();
        DocCmd docCmd= openDocMap.get(docID);
        int fullScreen = geometry.getFullScreen();
        int x = geometry.getX();
        int y = geometry.getY();
        int w = geometry.getW();
        int h = geometry.getH();
        int cw = geometry.getCw();
        // Unknown IDs are ignored only after the geometry fields have been read.
        if (docCmd == null)
            return;
        if (docCmd.getDocType()==7)
            mp4Player.adjustPptVideo(fullScreen, x, y, w, h, cw);
        if (docCmd.getDocType()==8)
            mp3Player.adjustPptVideo(fullScreen, x, y, w, h, cw);
    }

    /**
     * 资源释放
     */
    public void releasePlayer() {
        // The null checks let this run even if init never did.
        if (mp3Player != null)
            mp3Player.releasePlayer();
        if (mp4Player != null)
            mp4Player.releasePlayer();
    }

    public void resumeScribbleView() {
        if (onlinePPTExcutor != null)
            onlinePPTExcutor.resumeScribbleView();
    }
}
