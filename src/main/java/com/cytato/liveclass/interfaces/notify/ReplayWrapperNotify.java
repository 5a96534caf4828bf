package com.cytato.liveclass.interfaces.notify;

/**
 * Replay progress ReplayWrapper reports to the screen.
 */
public interface ReplayWrapperNotify {
    void replayPrepareReady();

    void replayVedioNotExist();

    void replayVedioReadyOnServer();

    void replayStart();

    void replayErrorHappend();
}
