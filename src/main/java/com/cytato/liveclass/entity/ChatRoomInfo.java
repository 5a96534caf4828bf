package com.cytato.liveclass.entity;

/**
 * Room handed to the chat page (window.ENTRY.enterRoom) as JSON; the field names are the keys.
 */
public class ChatRoomInfo {
    private String roomid;
    private int classmode;
    private int institutionid;
    private int playmode;

    public ChatRoomInfo() {
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public void setClassmode(int classmode) {
        this.classmode = classmode;
    }

    public void setInstitutionid(int institutionid) {
        this.institutionid = institutionid;
    }

    public void setPlaymode(int playmode) {
        this.playmode = playmode;
    }
}
