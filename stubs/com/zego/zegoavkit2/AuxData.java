// Stand-in for the Zego SDK (can't be had here): extra audio a publisher may mix in when the SDK
// asks through ZegoLiveCallback.onAuxCallback. The stand-in never asks.
package com.zego.zegoavkit2;

public class AuxData {
}
