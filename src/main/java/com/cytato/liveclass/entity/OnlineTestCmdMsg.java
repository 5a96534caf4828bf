/*
 * Holds a parsed onlineTest start command.
 */
package com.cytato.liveclass.entity;

/**
 * onlineTest start message: {command:{id, cmd, url, args:{type, tid}}}.
 */
public class OnlineTestCmdMsg {
    private String api;
    private Command command;

    public Command getCommand() {
        return command;
    }

    /**
     * id is an int while Args.tid is a long.
     */
    public static class Command {
        private int id;
        private String cmd;
        private String url;
        private Args args;

        public int getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public Args getArgs() {
            return args;
        }
    }

    /**
     * Args is declared next to Command, not inside it, but it is Command.args that holds it.
     */
    public static class Args {
        private String type;
        private long tid;

        public String getType() {
            return type;
        }

        public long getTid() {
            return tid;
        }
    }
}
