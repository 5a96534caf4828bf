/*
 * Builds the sync request to send.
 */
package com.cytato.liveclass.entity;

/**
 * Asks the teacher for a document's current state:
 * {api:"onlineDoc", command:{cmd:"docSyncRequest", requestID, docID, from}, version:"1.0"}.
 */
public class OnlineDocCmdDocSyncReq {
    /**
     * api, version and cmd are set at construction and have no setters, so the caller fills only
     * requestID, docID and from.
     */
    private String api = "onlineDoc";
    private Command command;
    private String version = "1.0";

    public OnlineDocCmdDocSyncReq() {
    }

    /**
     * Without this the command field stays null and the message carries no command.
     */
    public void setCommand(Command command) {
        this.command = command;
    }

    public static class Command {
        private String cmd = "docSyncRequest";
        private String requestID;
        private String docID;
        private String from;

        public Command() {
        }

        public void setRequestID(String requestID) {
            this.requestID = requestID;
        }

        public void setDocID(String docID) {
            this.docID = docID;
        }

        public void setFrom(String from) {
            this.from = from;
        }
    }
}
