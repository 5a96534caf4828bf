// Stand-in for the Zego SDK (can't be had here): the SDK's answers, delivered on the main thread.
// A stop state of 1 means stopped on the app's own call.
package com.zego.zegoavkit2.callback;

import android.graphics.Bitmap;

import com.zego.zegoavkit2.AuxData;
import com.zego.zegoavkit2.ZegoAVKitCommon;

import java.util.HashMap;

public interface ZegoLiveCallback {

    void onLoginChannel(String channel, int errorCode);

    void onPublishSucc(String streamId, String channel, HashMap<String, Object> info);

    void onPublishStop(int stateCode, String streamId, String channel);

    void onPlaySucc(String streamId, String channel);

    void onPlayStop(int stateCode, String streamId, String channel);

    void onPlayQualityUpdate(String streamId, ZegoAVKitCommon.StreamQuality quality);

    void onPublishQualityUpdate(String streamId, ZegoAVKitCommon.StreamQuality quality);

    void onVideoSizeChanged(String streamId, int width, int height);

    void onCaptureVideoSize(int width, int height);

    void onTakeLocalViewSnapshot(Bitmap bitmap);

    void onTakeRemoteViewSnapshot(Bitmap bitmap, ZegoAVKitCommon.ZegoRemoteViewIndex index);

    void onMixStreamConfigUpdate(int errorCode, String mixStreamId, HashMap<String, Object> info);

    AuxData onAuxCallback(int dataLength);
}
