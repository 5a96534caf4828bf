// Stand-in for ExoPlayer 2 in its early 2.x form (can't be had here): decides how far the player buffers.
// The stand-in's player always loads the whole file.
package com.google.android.exoplayer2;

public interface LoadControl {
}
