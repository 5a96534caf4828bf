/*
 * Builds the hand-up message to send. It has setters only, so the values leave only through
 * serialization.
 */
package com.cytato.liveclass.entity;

/**
 * userState message a student sends to raise or lower a hand:
 * {api, version, actorId, states:{cmd, needAck, result}}.
 */
public class HandupCmdMsg {
    private String api;
    private String version;
    private String actorId;
    private Status states;

    public HandupCmdMsg() {
    }

    public void setApi(String api) {
        this.api = api;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public void setStates(Status states) {
        this.states = states;
    }

    /**
     * Serialized under the key "states".
     */
    public static class Status {
        private String cmd;
        /**
         * needAck is a string, not a boolean, so it goes out as a JSON string.
         */
        private String needAck;
        private int result;

        public Status() {
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        public void setNeedAck(String needAck) {
            this.needAck = needAck;
        }

        public void setResult(int result) {
            this.result = result;
        }
    }
}
