package com.cytato.livecore.entity;

/**
 * The message channel address answer: data is the socket.io server URL.
 */
public class ChatConfig {
    private String data;

    public String getData() {
        return data;
    }
}
