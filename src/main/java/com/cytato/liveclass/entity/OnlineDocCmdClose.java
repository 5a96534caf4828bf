/*
 * Holds a parsed document-close command.
 */
package com.cytato.liveclass.entity;

/**
 * onlineDoc removeDoc: {command:{cmd, docID}}.
 */
public class OnlineDocCmdClose {
    /**
     * api and cmd have no getters; only the docID can be read back.
     */
    private String api;
    private Command command;

    public Command getCommand() {
        return command;
    }

    public static class Command {
        private String cmd;
        private String docID;

        public String getDocID() {
            return docID;
        }
    }
}
