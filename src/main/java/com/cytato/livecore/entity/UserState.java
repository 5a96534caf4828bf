package com.cytato.livecore.entity;

/**
 * The "userState" message. states.cmd is "authorize" or "sync"; states.result 1 means authorized.
 * The student echoes it back with cmd "authorizeAck".
 */
public class UserState {
    private String api;
    private States states;

    public States getStates() {
        return states;
    }

    public static class States {
        private String cmd;
        private int result;

        public int getResult() {
            return result;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }
    }
}
