package com.cytato.scribble.utils;

/**
 * The state of the whiteboard's connection to the scribble server, reported on the UI thread.
 */
public interface ScribbleInteractiveListener {

    /**
     * The connection came up (e is null) or went down or could not be made (e tells why, when
     * known).
     */
    void onConnectStatus(boolean isConnect, Exception e);

    /**
     * The answer to entering the class's room, after every (re)connect.
     */
    void onEnterRoomStatus(boolean isEnterSuccess);

    /**
     * Out of the room it was in: the connection dropped.
     */
    void onExitRoomStatus(boolean isExitSuccess);
}
