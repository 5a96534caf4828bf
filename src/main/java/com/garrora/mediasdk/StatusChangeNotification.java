package com.garrora.mediasdk;

/**
 * Hands device status changes (call state events, network state) to the native engine.
 */
public class StatusChangeNotification {
    private static final StatusChangeNotification instance = new StatusChangeNotification();

    public static StatusChangeNotification getInstance() {
        return instance;
    }

    public void onNativeEvent(JniMessage msg) {
        sendEvent(msg.type, msg.value);
    }

    /**
     * 1 = connected, 0 = not connected.
     */
    public void notifyNetworkStatusChanged(int status) {
        sendNetworkStatus(status);
    }

    private static native void sendEvent(int type, int value);

    private static native void sendNetworkStatus(int status);
}
