package com.cytato.liveclass.interfaces.notify;

/**
 * Live video events ZegoVedioWrapper reports to the screen.
 */
public interface ZegoWrapperNotify {
    void onPublishSuccess(String streamUrl);

    void onPublishStop(String streamUrl);

    void onTeacherOnPlatform(boolean onPlatform);

    void onUpdateTeacherVolume(int level);
}
