package com.cytato.liveclass.entity;

/**
 * Reads just the id and cmd of an onlineTest message.
 */
public class OnlineTestCmdTypeParser {
    private Command command;

    public Command getCommand() {
        return command;
    }

    public static class Command {
        private int id;
        private String cmd;

        public int getId() {
            return id;
        }

        public String getCmd() {
            return cmd;
        }
    }
}
