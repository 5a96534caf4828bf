package com.garrora.mediasdk;

/**
 * One event passed across the native boundary: an event type and its value.
 */
public class JniMessage {
    public int type;
    public int value;

    public JniMessage(int type, int value) {
        this.type = type;
        this.value = value;
    }
}
