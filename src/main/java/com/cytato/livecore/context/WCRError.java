package com.cytato.livecore.context;

/**
 * A launch error: a code and a message.
 */
public class WCRError {
    private int code;
    private String msg;

    public WCRError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
