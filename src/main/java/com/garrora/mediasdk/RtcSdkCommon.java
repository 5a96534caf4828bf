/*
 * Exposes process-wide SDK settings and RTMP recording control, backed by native methods. A static
 * initializer sends the device manufacturer and model, the OS name and the release string to
 * native code once, when the class is initialized, before any other static method here runs.
 * SendRtmpRecordingMsg adapts a listener into an integer-based callback: the native side reports
 * cmd, rsp and stream id as plain values, and the adapter turns them into a
 * TALRtmpRecordingRspMsg.
 */
package com.garrora.mediasdk;

public class RtcSdkCommon {

    static {
        // The device type is the manufacturer and the model joined by a hyphen.
        setDeviceType(BuildInfo.getDeviceManufacturer()+"-"+BuildInfo.getDeviceModel());
        setOsType("Android");
        setOsVersion(BuildInfo.getBuildRelease());
    }


    public enum TALRtmpRecordRsp{TALRecordingResUnknown,

        TALRecordingResOK,
        TALRecordingResFail,
        TALRecordingResInvalid;

        /**
         * Codes are shifted by one from declaration order: 0 maps to TALRecordingResOK, whose
         * ordinal is 1, and anything outside 0 to 2 maps to TALRecordingResUnknown, so ordinal()
         * cannot serve as the wire code.
         */
        public static TALRtmpRecordRsp fromInteger(int value) {
            switch (value) {
                case 0:
                    return TALRecordingResOK;
                case 1:
                    return TALRecordingResFail;
                case 2:
                    return TALRecordingResInvalid;
            }
            return TALRecordingResUnknown;
        }
    }


    public enum TALRtmpRecordCmd{TALRecordingCmdUnknown,

        TALRecordingCmdStart,
        TALRecordingCmdStop,
        TALRecordingCmdPause,
        TALRecordingCmdResume;

        /**
         * Same shift as the response enum: 0 to 3 map to Start through Resume, and any other value
         * to TALRecordingCmdUnknown.
         */
        public static TALRtmpRecordCmd fromInteger(int value) {
            switch (value){
                case 0:
                    return TALRecordingCmdStart;
                case 1:
                    return TALRecordingCmdStop;
                case 2:
                    return TALRecordingCmdPause;
                case 3:
                    return TALRecordingCmdResume;
            }
            return TALRecordingCmdUnknown;

        }

    }


    public static class TALRtmpRecordingRspMsg{
        TALRtmpRecordCmd m_cmd;
        String m_streamId;
        TALRtmpRecordRsp m_rsp;
    }



    interface IRecodingMsgCallback{
        public void RecordingMsgCallback(int cmd,int rsp,String streamId);
    }

    public interface OnRecordRspListener {
        void OnRecordRsp(TALRtmpRecordingRspMsg rsp);
    }

    /**
     * As a non-static inner class, an instance can only be created through an enclosing
     * RtcSdkCommon object.
     */
    public class TALRtmpRecordingMsg {
        public String[] m_rtmpUrl;
        public String  m_streamId;
        public boolean m_rtmpPublishAll;
        public TALRtmpRecordCmd m_cmd;

    }

    public static native boolean setAppId(String appId);
    public static native boolean setUserId(String userId);

    private static native void setDeviceType(String deviceType);

    private static native void setOsType(String osType);
    private static native void setOsVersion(String osVersion);
    public  static native boolean setUserName(String userName);
    public  static native boolean setConfId(String confId);

    public static boolean SendRtmpRecordingMsg(TALRtmpRecordingMsg msg, final OnRecordRspListener listener) {
        // The anonymous callback decodes the integer command and response into enums and forwards
        // a new response message; a null listener fails only when a response arrives.
        return SendRtmpRecordingMsg(msg, new  IRecodingMsgCallback() {
            public void RecordingMsgCallback(int cmd,int rsp,String streamId) {
                TALRtmpRecordingRspMsg msg = new TALRtmpRecordingRspMsg();
                msg.m_cmd = TALRtmpRecordCmd.fromInteger(cmd);
                msg.m_rsp = TALRtmpRecordRsp.fromInteger(rsp);
                msg.m_streamId = streamId;
                listener.OnRecordRsp(msg);
            }
        } );
    }

    private static native boolean SendRtmpRecordingMsg(TALRtmpRecordingMsg msg, IRecodingMsgCallback callback) ;


}
