/*
 * Declares the contract for a real-time room: joining, leaving and destroying it, registering
 * listeners for room and user events, and querying who has joined. Each nested enum pairs its
 * constants with integer codes, and each fromInteger maps a code back to a constant, falling back
 * to an unknown constant for any unlisted value. RoomJoinedUsersInfo is a plain holder whose
 * public fields a GetJoinedUsers implementation fills.
 */
package com.garrora.mediasdk;

public interface IRtcRoom {
    /**
     * The mute flags are ints, not booleans, and the array fields have no fixed length here; their
     * contents depend on the implementation that fills them.
     */
    class RoomJoinedUsersInfo {
		
        public String userID;
        public int audioMuted;
        public int[] audioStreamIsPublished;
        public int videoMuted;
        public int[] videoStreamIsPublished;
        public String[] streamIds;
    }


    enum RtcRoomErrorCode {
        RTC_ROOM_ERROR_UNKNOWN(-1),
        RTC_ROOM_ERROR_NONE(0),
        RTC_ROOM_ERROR_NOT_IN_ROOM(1),
        RTC_ROOM_ERROR_TIMEOUT(2),
        RTC_ROOM_ERROR_CLIENT(3),
        RTC_ROOM_ERROR_NETWORK_ERROR(4),
        RTC_ROOM_ERROR_OUT_OF_RANGE(5),
        RTC_ROOM_ERROR_JOIN_FAILED_ALREADY_IN(6),
        RTC_ROOM_ERROR_FORCE_OUT(7),
        RTC_ROOM_ERROR_SERVER_DISCONNECTED_OUT_ROOM(8);

        private final int val;

        private RtcRoomErrorCode(int value) {
            val = value;
        }

        public int getValue() {
            return val;
        }

        /**
         * getValue and fromInteger are inverses for the listed codes: fromInteger(4) gives
         * RTC_ROOM_ERROR_NETWORK_ERROR, whose getValue() is 4. Values such as 9 or -2 fall back to
         * RTC_ROOM_ERROR_UNKNOWN.
         */
        public static RtcRoomErrorCode fromInteger(int value) {
            switch (value) {
                case -1:
                    return RTC_ROOM_ERROR_UNKNOWN;
                case 0:
                    return RTC_ROOM_ERROR_NONE;
                case 1:
                    return RTC_ROOM_ERROR_NOT_IN_ROOM;
                case 2:
                    return RTC_ROOM_ERROR_TIMEOUT;
                case 3:
                    return RTC_ROOM_ERROR_CLIENT;
                case 4:
                    return RTC_ROOM_ERROR_NETWORK_ERROR;
                case 5:
                    return RTC_ROOM_ERROR_OUT_OF_RANGE ;
                case 6:
                    return RTC_ROOM_ERROR_JOIN_FAILED_ALREADY_IN ;
                case 7:
                    return RTC_ROOM_ERROR_FORCE_OUT ;
                case 8:
                    return RTC_ROOM_ERROR_SERVER_DISCONNECTED_OUT_ROOM;
            }
            return RTC_ROOM_ERROR_UNKNOWN;
        }
    }

    enum RoomStreamType {
        ROOM_STREAM_TYPE_UNKNOWN(0),
        ROOM_STREAM_TYPE_VIDEO(1),
        ROOM_STREAM_TYPE_AUDIO(2);

        private final int val;

        private RoomStreamType(int value) {
            val = value;
        }

        public int getValue() {
            return val;
        }

        /**
         * Any code other than 1 or 2, negatives included, yields ROOM_STREAM_TYPE_UNKNOWN, which
         * also owns code 0.
         */
        public static RoomStreamType fromInteger(int value) {
            switch (value) {
                case 0:
                    return ROOM_STREAM_TYPE_UNKNOWN;
                case 1:
                    return ROOM_STREAM_TYPE_VIDEO;
                case 2:
                    return ROOM_STREAM_TYPE_AUDIO;
            }
            return ROOM_STREAM_TYPE_UNKNOWN;
        }
    }

    /**
     * Callbacks for the room's own join and leave results, for generic room events carrying JSON
     * text and type strings, and for per-user join, leave, publish, mute and stream-type changes.
     * Error, event and stream-type arguments arrive as enums, not raw integers.
     */
    interface OnRoomMsgChangedListener {
        void OnSelfJoin(RtcRoomErrorCode errorCode);
        void OnSelfLeave(RtcRoomErrorCode errorCode);
        void OnRoomEvent(RtcRoomEvent event, String jsoninfo, String type,String subtype  );
        void OnUserJoin(String roomid,String userid);
        void OnUserLeave(String roomid,String userid);
        void OnUserStartPublish(String roomid,String userid, String streamid);
        void OnUserStopPublish(String roomid,String userid, String streamid);
        void OnUserMuteAudio(String roomid,boolean mute,String userid);
        void OnUserMuteVideo(String roomid,boolean mute,String userid);
        void OnUserStreamTypeChanged(String roomid, RoomStreamType streamtype,boolean enable, String user_id,String stream_key);
    }

    /**
     * streaming room event
     */
    public enum RtcRoomEvent{
        RTC_ROOM_EVENT_UNKOWN(-1),
        RTC_ROOM_EVENT_OK(0),
        RTC_ROOM_EVENT_ERROR(1),
        RTC_ROOM_EVENT_NOT_IN_ROOM(2),
        RTC_ROOM_EVENT_SERVER(3),
        RTC_ROOM_EVENT_JOIN(4),
        RTC_ROOM_EVENT_LEAVE(5);

        private final int val;

        private RtcRoomEvent(int value) {
            val = value;
        }

        public int getValue() {
            return val;
        }

        /**
         * Both code -1 and any unlisted value map to RTC_ROOM_EVENT_UNKOWN.
         */
        public static RtcRoomEvent fromInteger(int value) {
            switch (value) {
                case -1:
                    return RTC_ROOM_EVENT_UNKOWN;
                case 0:
                    return RTC_ROOM_EVENT_OK;
                case 1:
                    return RTC_ROOM_EVENT_ERROR;
                case 2:
                    return RTC_ROOM_EVENT_NOT_IN_ROOM;
                case 3:
                    return RTC_ROOM_EVENT_SERVER;
                case 4:
                    return RTC_ROOM_EVENT_JOIN;
                case 5:
                    return RTC_ROOM_EVENT_LEAVE;
            }
            return RTC_ROOM_EVENT_UNKOWN;
        }
    }
    void addRoomMsgChangedListener(OnRoomMsgChangedListener listener);

        void removeRoomMsgChangedListener(OnRoomMsgChangedListener listener);
        void removeAllRoomMsgChangedListeners();

        void JoinRoom();
        void LeaveRoom();
        void Destroy();

        /**
         * Takes the stream type as a raw int rather than a RoomStreamType, and passes in the info
         * object and the errorcode array for the implementation to fill alongside its int return.
         */
        int GetJoinedUsers(int strType, RoomJoinedUsersInfo loginfo, RtcRoomErrorCode[] errorcode);

}
