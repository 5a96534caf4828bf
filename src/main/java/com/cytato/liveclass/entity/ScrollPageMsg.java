package com.cytato.liveclass.entity;

/**
 * onlineDoc scrollPage: {command:{cmd, rate}}, rate being the scroll position as a share of the
 * page.
 */
public class ScrollPageMsg {
    private String api;
    private Command command;

    public Command getCommand() {
        return command;
    }

    public static class Command {
        private String cmd;
        private double rate;

        public double getRate() {
            return rate;
        }
    }
}
