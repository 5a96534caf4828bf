/*
 * Defines the two sides of the three-party classroom screen. ViewInterface covers everything the
 * screen displays or hands out, such as the video surfaces, the web views, the hand-up state, the
 * line list and network tips. PresenterInterface covers the actions the screen asks for, such as
 * chat, hand-up, line switching, video calls and teardown. The only link between the two declared
 * here is setPresenter, which gives the view its presenter.
 */
package com.cytato.liveclass.contract;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.cytato.liveclass.entity.OnlineDocMsgNew;
import com.cytato.liveclass.widget.CustomWebView;

import java.util.List;

/**
 * View and presenter contract of the three-party classroom screen.
 */
public interface ThreePartsClassRoomInterface {

    /**
     * Besides display methods, the view hands out its own widgets (root layout, web views, image
     * and video surfaces) through getters, so code holding only this interface can draw into them.
     */
    interface ViewInterface {
        void setPresenter(PresenterInterface presenterInterface);

        void showVideoCallView();

        void adjustLocalVideoView(OnlineDocMsgNew docMsgNew);

        void hideLocalVideoView();

        void showHandUpImg(boolean isFirst);

        void cancelHandUpAni();

        void showConfigInfoFail();

        void setHandUpEnable();

        void setHandUpForbidden();

        void showToast(int resid);

        void updateClassStartTime(String startTime);

        void setMemberCount(String number);

        View getRootLayoutView();

        CustomWebView getQuestionWebView();

        CustomWebView getChatWebView();

        ImageView getImageChatViewHook();

        SurfaceView getMainSurfaceView();

        TextureView getPPTZegoSurfaceView();

        TextureView getStudentLocalView();

        TextureView getTeacherSurfaceView();

        void displayNoticeBar(String message);

        void displayUnSpeakState(boolean isUnSpeak);

        void setQuestionLayoutHideOrVisible(boolean isShowAll);

        /**
         * setVideoLinesInfo sets the list of lines and setSelectedLinePosition takes a position,
         * while the presenter's switchLine also takes a position.
         */
        void setVideoLinesInfo(List<String> lines);

        void onBackPressed();

        void fullScreenLoadingShow(boolean isShow);

        void setPrepareHint(String text);

        void updateStreamStatus(boolean isVideo, boolean isDeviceNormal);

        void displayNetworkFlowTip();

        void setTeacherSoundIcon(int level);

        void setStudentSoundIcon(int level);

        void setSelectedLinePosition(int position);

        void stopLoadingProcessDlg();

        void showWeakNetWorkPop(int notifyNumber);

        void showNetWorkPoorToast(String message, boolean isShow);

        void selectLineBtnEnable(boolean isEnable);

        void showOrHidePlayLoading(boolean isShow);

        void isTeacherOnPlatform(boolean isOnPlatform);
    }

    /**
     * The presenter is reached through the view's setPresenter. onStart and onStop are separate
     * from release, so a stop can be followed by a start again.
     */
    interface PresenterInterface {
        void sendChatMsg(String msg);

        void release();

        void hangUpVideoCall();

        void sendHandUp(boolean isOpen);

        void switchLine(int selectedPosition);

        void onStop();

        void onStart();

        void sendStopVideoCallToTeacher();

        void processPermissionDenied();

        void beginVideoCall();
    }
}
