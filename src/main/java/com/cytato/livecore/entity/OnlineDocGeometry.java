package com.cytato.livecore.entity;

/**
 * The "updateDocGeometry" command: where an A/V document sits on the teacher's canvas of width cw;
 * fullScreen 0 placed, 1 full, 2 collapsed.
 */
public class OnlineDocGeometry {
    private String docID;
    private int x;
    private int y;
    private int w;
    private int h;
    private int cw;
    private int fullScreen;

    public String getDocID() {
        return docID;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public int getCw() {
        return cw;
    }

    public int getFullScreen() {
        return fullScreen;
    }
}
