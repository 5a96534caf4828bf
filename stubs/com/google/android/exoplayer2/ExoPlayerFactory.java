// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): makes players.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector, LoadControl loadControl,
                                                    DrmSessionManager drmSessionManager, boolean preferExtensionDecoders) {
        return new SimpleExoPlayer();
    }
}
