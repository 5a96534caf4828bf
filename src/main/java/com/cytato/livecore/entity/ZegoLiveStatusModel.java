package com.cytato.livecore.entity;

import android.view.TextureView;

import com.zego.zegoavkit2.ZegoAVKitCommon;

/**
 * One stream the Zego player plays: the remote view slot it uses, the view it draws into (null
 * for audio only), whose it is and what is played.
 */
public class ZegoLiveStatusModel {
    public ZegoAVKitCommon.ZegoRemoteViewIndex viewIndex;
    public TextureView remoteView;
    public String uid;
    public boolean audioOnly;
    public boolean videoOnly;
}
