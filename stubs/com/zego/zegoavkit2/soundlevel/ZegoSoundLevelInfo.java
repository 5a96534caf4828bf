// Stand-in for the Zego SDK (can't be had here): one sound level, 0 (silent) to 100.
package com.zego.zegoavkit2.soundlevel;

public class ZegoSoundLevelInfo {

    public float soundLevel;
}
