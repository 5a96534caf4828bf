/*
 * Holds a parsed page-change command, which can be read through getters only.
 */
package com.cytato.liveclass.entity;

/**
 * onlineDoc gotoDocPage: {command:{cmd, targetUser, onTesting, docID, pageIndex, stepIndex}}.
 */
public class OnlineDocCmdGoto {
    private String api;
    private Command command;
    private String version;

    public Command getCommand() {
        return command;
    }

    /**
     * api, version and cmd are not readable; only the target, test flag, document, page and step
     * are.
     */
    public static class Command {
        private String cmd;
        private String targetUser;
        private int onTesting;
        private String docID;
        private int pageIndex;
        private int stepIndex;

        public String getTargetUser() {
            return targetUser;
        }

        public int getOnTesting() {
            return onTesting;
        }

        public String getDocID() {
            return docID;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public int getStepIndex() {
            return stepIndex;
        }
    }
}
