// Stand-in for the Zego SDK (can't be had here): the sound levels of the played streams and of
// the local capture, once a cycle.
package com.zego.zegoavkit2.soundlevel;

public interface IZegoSoundLevelCallback {

    void onSoundLevelUpdate(ZegoSoundLevelInfo[] infos);

    void onCaptureSoundLevelUpdate(ZegoSoundLevelInfo info);
}
