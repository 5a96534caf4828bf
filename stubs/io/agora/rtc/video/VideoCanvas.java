// Stand-in for the Agora SDK (can't be had here): the view a user's video is shown in.
package io.agora.rtc.video;

import android.view.SurfaceView;

public class VideoCanvas {

    public SurfaceView view;
    public int renderMode;
    public int uid;

    public VideoCanvas(SurfaceView view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
