/*
 * Holds the join or leave ack as read, with getters only.
 */
package com.cytato.liveclass.entity;

/**
 * Ack of join_room and leave_room: {"code":0,"data":{"unixtime":ms,"onlinecounts":n}}.
 */
public class MsgAckJoinRoom {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * A long, because millisecond times are too large for an int.
         */
        private long unixtime;
        private int onlinecounts;

        public long getUnixtime() {
            return unixtime;
        }

        public int getOnlinecounts() {
            return onlinecounts;
        }
    }
}
