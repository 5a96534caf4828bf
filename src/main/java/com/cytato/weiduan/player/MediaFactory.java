package com.cytato.weiduan.player;

import android.view.SurfaceView;

import com.cytato.weiduan.listener.TALLivePlayerListener;

import java.util.List;

/**
 * Builds the live player. Must be built on a thread with a Looper: the player reports on it.
 */
public class MediaFactory {
    private final ITALLivePlayer mLivePlayer;

    private MediaFactory(Builder builder) {
        mLivePlayer = new TALLivePlayer(builder.listener, builder.lines, builder.surfaceView,
                builder.userId, builder.projectId, builder.isClearWhenStop);
    }

    public ITALLivePlayer getLivePlayer() {
        return mLivePlayer;
    }

    public static class Builder {
        private TALLivePlayerListener listener;
        private List<LineInfo> lines;
        private SurfaceView surfaceView;
        private String userId;
        private String projectId;
        private boolean isClearWhenStop = true;

        public Builder(TALLivePlayerListener listener, List<LineInfo> lines, SurfaceView surfaceView) {
            this.listener = listener;
            this.lines = lines;
            this.surfaceView = surfaceView;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        /**
         * Whether the picture is cleared when play stops (default) or the last frame stays.
         */
        public Builder setIsClearWhenStop(boolean isClearWhenStop) {
            this.isClearWhenStop = isClearWhenStop;
            return this;
        }

        public MediaFactory build() {
            return new MediaFactory(this);
        }
    }
}
