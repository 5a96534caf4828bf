// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): protected-content sessions (none here).
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager {
}
