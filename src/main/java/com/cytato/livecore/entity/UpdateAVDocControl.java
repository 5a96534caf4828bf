package com.cytato.livecore.entity;

/**
 * The "updateAVDocControl" command: playState 0 pause, 1 play, 2 stop; position in seconds.
 */
public class UpdateAVDocControl {
    private String docID;
    private int playState;
    private int position;

    public String getDocID() {
        return docID;
    }

    public int getPlayState() {
        return playState;
    }

    public int getPosition() {
        return position;
    }
}
