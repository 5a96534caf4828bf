/*
 * A result that starts as a failure with no message; success stays false until setSuccess(true) is
 * called.
 */
package com.cytato.liveclass.entity;

/**
 * Outcome of a channel join or send.
 */
public class MsgResultBase {
    private boolean success;
    private String errorMsg;

    public MsgResultBase() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
