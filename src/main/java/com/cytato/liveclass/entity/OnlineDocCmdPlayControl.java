/*
 * Holds a parsed play-control command for a media document.
 */
package com.cytato.liveclass.entity;

/**
 * onlineDoc updateAVDocControl: {command:{cmd, docID, playState (1 play, 2 stop), position}}.
 */
public class OnlineDocCmdPlayControl {
    private String api;
    private Command command;

    public Command getCommand() {
        return command;
    }

    /**
     * Only docID, playState and position can be read; api and cmd cannot.
     */
    public static class Command {
        private String cmd;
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
}
