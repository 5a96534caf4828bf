package com.cytato.weiduan.player;

import java.util.List;

/**
 * Live player over several lines of one stream: plays one line, changes line by hand, and, when
 * enabled, moves to the next line by itself when the current one fails or stalls.
 */
public interface ITALLivePlayer {

    enum TALLivePlayerStatus {
        TALLivePlayerStatusFirstPacket,
        TALLivePlayerStatusStartBuffering,
        TALLivePlayerStatusStopBuffering,
        TALLivePlayerStatusNetworkConnected,
        TALLivePlayerStatusStarted,
        TALLivePlayerStatusStopped
    }

    enum TALLivePlayerEvent {
        TALLivePlayerEventAutoChangeLineStart,
        TALLivePlayerEventAutoChangeLineSuccess,
        TALLivePlayerEventManualChangeLineSuccess,
        /** buffering lasts too long and the player does not change line by itself */
        TALLivePlayerEventSeriousBuffer
    }

    enum TALLivePlayerError {
        TALLivePlayerErrorUnknown,
        TALLivePlayerErrorBadStream,
        TALLivePlayerErrorConnectStreamFailed,
        TALLivePlayerErrorInternalError,
        TALLivePlayerErrorEndOfStream
    }

    enum PlayerAutoChangeLineReason {
        PlayerAutoChangeLineReasonPlayError(1),
        PlayerAutoChangeLineReasonBufferTimeout(2);

        private final int val;

        PlayerAutoChangeLineReason(int value) {
            val = value;
        }

        public int getValue() {
            return val;
        }
    }

    void play();

    void stop();

    void destroy();

    void setLineInfoList(List<LineInfo> lineInfoList);

    void setAutoChangeLineEnable(boolean enable);

    /**
     * When enabled, each end of buffering is reported through onStaticsRate.
     */
    void setBufferReportEnable(boolean enable);

    void manualChangeLine(LineInfo lineInfo);

    LineInfo getCurrentLineInfo();
}
