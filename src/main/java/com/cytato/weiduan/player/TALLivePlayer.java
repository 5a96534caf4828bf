/*
 * Wraps one media-SDK player and drives it through the lines in mLines, with mCurrentLine as the
 * one in use. Every start of a line goes through playLine, which first clears any buffer timeout,
 * scheduled change and pending event, so a manual change or stop overrides an automatic change in
 * flight. The SDK's status and error callbacks feed two Handler runnables: mBufferTimeout fires
 * when buffering runs too long, and mChangeLine plays the following line. Buffering times collect
 * in one statistics object that is reset at each line start and handed to the listener.
 */
package com.cytato.weiduan.player;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import com.cytato.weiduan.listener.TALLivePlayerListener;
import com.garrora.mediasdk.ILivePlayer;
import com.garrora.mediasdk.TALMediaFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one line at a time through the media SDK's live player. When a line fails, or buffers
 * longer than SERIOUS_BUFFER_TIME, the player reports AutoChangeLineStart and, CHANGE_LINE_DELAY
 * later, plays the next line in the list (after the last comes the first); the first packet of the
 * new line is reported as AutoChangeLineSuccess (ManualChangeLineSuccess after manualChangeLine).
 * Everything runs and is reported on the thread that built the player.
 */
class TALLivePlayer implements ITALLivePlayer {
    private static final String TAG = "TALLivePlayer";
    /**
     * Milliseconds of continuous buffering after which mBufferTimeout fires; each new start of
     * buffering restarts the count.
     */
    static final int SERIOUS_BUFFER_TIME = 5000;
    /**
     * Milliseconds between reporting AutoChangeLineStart and playing the next line.
     */
    static final int CHANGE_LINE_DELAY = 1000;

    private final TALLivePlayerListener mListener;
    private final ILivePlayer mPlayer;
    /**
     * Created on the constructing thread, so both runnables run on that thread's Looper, the same
     * thread the SDK player reports on.
     */
    private final Handler mHandler = new Handler();
    private final TALPlayerStaticsModel mStatics;
    /**
     * Holds a copy made in setLineInfoList, so later adds or removes on the caller's list do not
     * reach it.
     */
    private List<LineInfo> mLines = new ArrayList<>();
    private LineInfo mCurrentLine;
    private boolean mAutoChangeLineEnable;
    private boolean mBufferReportEnable;
    /** reported at the first packet of the line being started */
    private TALLivePlayerEvent mPendingEvent;
    /**
     * Set while mChangeLine is posted; it blocks a second automatic change until the change runs
     * or cancelPending clears it.
     */
    private boolean mChangeLineScheduled;
    /** buffering counts for the report only once the line has started */
    private boolean mStarted;
    /**
     * uptimeMillis at the latest start of buffering; onStopBuffering subtracts it to get the
     * length of the stall.
     */
    private long mBufferStartTime;

    /**
     * Fires SERIOUS_BUFFER_TIME after buffering began unless the end of buffering, an error, a
     * stop or a new line removed it first.
     */
    private final Runnable mBufferTimeout = new Runnable() {
        @Override
        public void run() {
            if (mAutoChangeLineEnable) {
                autoChangeLine(PlayerAutoChangeLineReason.PlayerAutoChangeLineReasonBufferTimeout);
            } else {
                // Without automatic change the listener only learns that the stall is serious; the
                // player stays on the current line.
                mListener.onPlayerEvent(TALLivePlayerEvent.TALLivePlayerEventSeriousBuffer);
            }
        }
    };

    private final Runnable mChangeLine = new Runnable() {
        @Override
        public void run() {
            mChangeLineScheduled = false;
            if (mLines.isEmpty()) {
                return;
            }
            // Takes the line after the current one by URL and wraps to the start. Example: 3 lines
            // with the current at index 2 gives (2+1)%3 = 0. If the current URL is not in the
            // list, indexOf gives -1 and index 0 is chosen.
            int next = (indexOf(mCurrentLine) + 1) % mLines.size();
            playLine(mLines.get(next), TALLivePlayerEvent.TALLivePlayerEventAutoChangeLineSuccess);
        }
    };

    private final ILivePlayer.OnStatusChangedListener mStatusListener = new ILivePlayer.OnStatusChangedListener() {
        @Override
        public void onStarted() {
            // From here on, ends of buffering count toward the statistics; onStopped clears the
            // flag again.
            mStarted = true;
            mListener.onStatusChanged(TALLivePlayerStatus.TALLivePlayerStatusStarted);
        }

        @Override
        public void onStartBuffering() {
            mBufferStartTime = SystemClock.uptimeMillis();
            // Removing first keeps a single timeout queued, measured from the latest start of
            // buffering.
            mHandler.removeCallbacks(mBufferTimeout);
            mHandler.postDelayed(mBufferTimeout, SERIOUS_BUFFER_TIME);
            mListener.onStatusChanged(TALLivePlayerStatus.TALLivePlayerStatusStartBuffering);
        }

        @Override
        public void onStopBuffering() {
            mHandler.removeCallbacks(mBufferTimeout);
            mListener.onStatusChanged(TALLivePlayerStatus.TALLivePlayerStatusStopBuffering);
            // A stall is counted only when reporting is enabled and the line has reported
            // onStarted; each counted stall adds one to the count and its elapsed milliseconds to
            // the total.
            if (mBufferReportEnable && mStarted) {
                mStatics.addBuffer(SystemClock.uptimeMillis() - mBufferStartTime);
                mListener.onStaticsRate(mStatics);
            }
        }

        @Override
        public void onStopped() {
            mStarted = false;
            mHandler.removeCallbacks(mBufferTimeout);
            mListener.onStatusChanged(TALLivePlayerStatus.TALLivePlayerStatusStopped);
        }

        @Override
        public void onNetworkConnected() {
            mListener.onStatusChanged(TALLivePlayerStatus.TALLivePlayerStatusNetworkConnected);
        }

        @Override
        public void onFirstPacket() {
            mListener.onStatusChanged(TALLivePlayerStatus.TALLivePlayerStatusFirstPacket);
            // The pending event is taken and cleared before reporting, so it goes out once per
            // line start even if more first packets arrive.
            if (mPendingEvent != null) {
                TALLivePlayerEvent event = mPendingEvent;
                mPendingEvent = null;
                mListener.onPlayerEvent(event);
            }
        }

        @Override
        public void onVideoSize(int width, int height) {
        }
    };

    private final ILivePlayer.OnErrorListener mErrorListener = new ILivePlayer.OnErrorListener() {
        @Override
        public void onError(ILivePlayer.TALPlayerError error) {
            // NoError is ignored entirely: no report and no line change.
            if (error == ILivePlayer.TALPlayerError.TALMediaErrorNoError) {
                return;
            }
            Log.w(TAG, "line " + (mCurrentLine == null ? null : mCurrentLine.getUrl()) + ": " + error);
            // Removing the timeout keeps the same failure from also reaching autoChangeLine
            // through the timer.
            mHandler.removeCallbacks(mBufferTimeout);
            mListener.onPlayError(toPlayerError(error));
            // The error is reported first, so the listener sees onPlayError and then
            // AutoChangeLineStart.
            if (mAutoChangeLineEnable) {
                autoChangeLine(PlayerAutoChangeLineReason.PlayerAutoChangeLineReasonPlayError);
            }
        }
    };

    TALLivePlayer(TALLivePlayerListener listener, List<LineInfo> lines, SurfaceView surfaceView,
                  String userId, String projectId, boolean clearWhenStop) {
        mListener = listener;
        mStatics = new TALPlayerStaticsModel(userId, projectId);
        mPlayer = TALMediaFactory.createLivePlayer();
        mPlayer.addStatusChangedListener(mStatusListener);
        mPlayer.addErrorListener(mErrorListener);
        if (surfaceView != null) {
            mPlayer.setSurfaceView(surfaceView);
        }
        mPlayer.setClearWindowWhenStop(clearWhenStop);
        // mCurrentLine is still null here, so the first line of the list becomes current; nothing
        // plays until play().
        setLineInfoList(lines);
    }

    @Override
    public void play() {
        // With an empty line list there is no current line, so the call only logs.
        if (mCurrentLine == null) {
            Log.w(TAG, "play(): no line");
            return;
        }
        // No pending event: a plain play reports no line-change success.
        playLine(mCurrentLine, null);
    }

    @Override
    public void stop() {
        cancelPending();
        mPlayer.stop();
    }

    @Override
    public void destroy() {
        // stop first removes both runnables from the Handler, so neither runs after the SDK player
        // is destroyed.
        stop();
        mPlayer.removeAllStatusChangedListeners();
        mPlayer.removeAllErrorListeners();
        mPlayer.destroy();
    }

    /**
     * The current line stays when the new list has its URL; otherwise the first line becomes
     * current (it is played at the next play()).
     */
    @Override
    public void setLineInfoList(List<LineInfo> lineInfoList) {
        mLines = new ArrayList<>(lineInfoList);
        // Matching is by URL, so a list rebuilt from new LineInfo objects keeps the same line.
        // Example: current URL B and new list [A, B] keeps index 1; new list [C] makes C current.
        int index = indexOf(mCurrentLine);
        mCurrentLine = index >= 0 ? mLines.get(index) : mLines.isEmpty() ? null : mLines.get(0);
    }

    @Override
    public void setAutoChangeLineEnable(boolean enable) {
        mAutoChangeLineEnable = enable;
    }

    @Override
    public void setBufferReportEnable(boolean enable) {
        mBufferReportEnable = enable;
    }

    @Override
    public void manualChangeLine(LineInfo lineInfo) {
        // Plays the given line at once even when it is not in the list; a later automatic change
        // then starts from index 0, because indexOf returns -1.
        playLine(lineInfo, TALLivePlayerEvent.TALLivePlayerEventManualChangeLineSuccess);
    }

    @Override
    public LineInfo getCurrentLineInfo() {
        return mCurrentLine;
    }

    private void playLine(LineInfo line, TALLivePlayerEvent pendingEvent) {
        // Cleared before anything else, so a change or timeout posted for the previous line cannot
        // act on this one.
        cancelPending();
        mCurrentLine = line;
        mPendingEvent = pendingEvent;
        // Statistics restart at every line start, including a replay of the same line.
        mStatics.reset(line.getUrl());
        mPlayer.setURL(line.getUrl());
        mPlayer.play();
    }

    /**
     * One change at a time: failures of the line being left are not counted again.
     */
    private void autoChangeLine(PlayerAutoChangeLineReason reason) {
        // Both the timeout and the error path can call here for one failure; the flag lets only
        // the first through. An empty list has nothing to change to.
        if (mChangeLineScheduled || mLines.isEmpty()) {
            return;
        }
        mChangeLineScheduled = true;
        // Removed so the timer of the line being left does not fire during the delay.
        mHandler.removeCallbacks(mBufferTimeout);
        mListener.onPlayerEvent(TALLivePlayerEvent.TALLivePlayerEventAutoChangeLineStart, reason);
        mHandler.postDelayed(mChangeLine, CHANGE_LINE_DELAY);
    }

    private void cancelPending() {
        mHandler.removeCallbacks(mBufferTimeout);
        mHandler.removeCallbacks(mChangeLine);
        // Lets a later failure schedule a change again.
        mChangeLineScheduled = false;
        mPendingEvent = null;
    }

    /**
     * Finds the first entry with the same URL; -1 for a null line or no match.
     */
    private int indexOf(LineInfo line) {
        if (line == null) {
            return -1;
        }
        for (int i = 0; i < mLines.size(); i++) {
            if (mLines.get(i).getUrl().equals(line.getUrl())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * SDK errors outside the four mapped ones, including Unknown, become
     * TALLivePlayerErrorUnknown.
     */
    private static TALLivePlayerError toPlayerError(ILivePlayer.TALPlayerError error) {
        switch (error) {
            case TALMediaErrorBadStream:
                return TALLivePlayerError.TALLivePlayerErrorBadStream;
            case TALMediaErrorConnectStreamFailed:
                return TALLivePlayerError.TALLivePlayerErrorConnectStreamFailed;
            case TALMediaErrorInternalError:
                return TALLivePlayerError.TALLivePlayerErrorInternalError;
            case TALMediaErrorEndOfStream:
                return TALLivePlayerError.TALLivePlayerErrorEndOfStream;
            default:
                return TALLivePlayerError.TALLivePlayerErrorUnknown;
        }
    }
}
