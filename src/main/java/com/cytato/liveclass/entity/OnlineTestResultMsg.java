/*
 * Builds the answer to send to an online test. It has setters only, so the values leave only
 * through serialization.
 */
package com.cytato.liveclass.entity;

/**
 * Answer to an online test: {api, version, command:{cmd, id, args:{qid, qoption}}}.
 */
public class OnlineTestResultMsg {
    private String api;
    private String version;
    private Command command;

    public OnlineTestResultMsg() {
    }

    public void setApi(String api) {
        this.api = api;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    /**
     * id should carry the id of the test being answered.
     */
    public static class Command {
        private String cmd;
        private int id;
        /**
         * Named args, so the question goes out under the key "args".
         */
        private Question args;

        public Command() {
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setArgs(Question args) {
            this.args = args;
        }

        public static class Question {
            /**
             * qid is a long, so large question ids keep their exact value.
             */
            private long qid;
            private String qoption;

            public Question() {
            }

            public void setQid(long qid) {
                this.qid = qid;
            }

            public void setQoption(String qoption) {
                this.qoption = qoption;
            }
        }
    }
}
