/*
 * Holds a parsed openDoc command.
 */
package com.cytato.liveclass.entity;

/**
 * onlineDoc openDoc: {api, command:{cmd, targetUser, docType, docUrl, docID, onTesting}, version}.
 */
public class OnlineDocCmdOpen {
    private String api;
    private Command command;
    private String version;

    public Command getCommand() {
        return command;
    }

    public static class Command {
        private String cmd;
        private String targetUser;
        /**
         * Compared against the type numbers in OnlineDocInfosHolder, where 4 and 5 open in the web
         * view.
         */
        private int docType;
        private String docUrl;
        private String docID;
        private int onTesting;

        public String getTargetUser() {
            return targetUser;
        }

        public int getDocType() {
            return docType;
        }

        public String getDocUrl() {
            return docUrl;
        }

        /**
         * The only setter, which lets docUrl be replaced on the parsed object while the other
         * fields stay as parsed.
         */
        public void setDocUrl(String docUrl) {
            this.docUrl = docUrl;
        }

        public String getDocID() {
            return docID;
        }

        public int getOnTesting() {
            return onTesting;
        }
    }
}
