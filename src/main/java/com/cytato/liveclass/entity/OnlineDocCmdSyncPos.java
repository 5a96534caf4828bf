/*
 * Holds a parsed geometry command, readable through getters only.
 */
package com.cytato.liveclass.entity;

/**
 * onlineDoc updateDocGeometry: the video doc's place on the teacher's canvas,
 * {command:{cmd, docID, fullScreen, x, y, w, h, cw}}.
 */
public class OnlineDocCmdSyncPos {
    private String api;
    private Command command;

    public Command getCommand() {
        return command;
    }

    /**
     * The geometry numbers and the fullScreen flag are ints; the class never changes them after it
     * is filled.
     */
    public static class Command {
        private String cmd;
        private String docID;
        private int fullScreen;
        private int x;
        private int y;
        private int w;
        private int h;
        private int cw;

        public String getDocID() {
            return docID;
        }

        public int getFullScreen() {
            return fullScreen;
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
    }
}
