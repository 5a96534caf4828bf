// Stand-in for the Zego SDK (can't be had here): the user who logs into a channel.
package com.zego.zegoavkit2.entity;

public class ZegoUser {

    private final String mUserId;
    private final String mUserName;

    public ZegoUser(String userId, String userName) {
        mUserId = userId;
        mUserName = userName;
    }

    public String getUserId() {
        return mUserId;
    }

    @Override
    public String toString() {
        return mUserId + "(" + mUserName + ")";
    }
}
