package com.cytato.liveclass.entity;

/**
 * Answer of the channel address request: status 1 with the channel server address in data, or
 * another status with a message.
 */
public class ChatConfig {
    private int status;
    private String data;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
