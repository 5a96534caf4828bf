package com.cytato.scribble.newservice;

import android.content.Context;
import android.os.Handler;

import com.cytato.scribble.ScribbleView;

/**
 * The whiteboard service: a room connection and its pages for the new scribble server and for the
 * old one; which one the class uses is set with setIsNew.
 */
public class ScribbleManager {

    private static ScribbleManager sInstance;

    private boolean isNew;
    private RoomService newRoomService;
    private RoomService oldRoomService;

    public static synchronized ScribbleManager getsInstance() {
        if (sInstance == null) {
            sInstance = new ScribbleManager();
        }
        return sInstance;
    }

    /**
     * Starts a fresh session: connections of an earlier one are closed and its pages forgotten.
     */
    public void initSDK(Context context) {
        if (newRoomService != null) newRoomService.disconnect();
        if (oldRoomService != null) oldRoomService.disconnect();
        Handler handler = new Handler(context.getMainLooper());
        newRoomService = new RoomService(handler);
        oldRoomService = new RoomService(handler);
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }

    public RoomService getNewRoomService() {
        return newRoomService;
    }

    public RoomService getOldRoomService() {
        return oldRoomService;
    }

    public PageManager getNewPageManager() {
        return newRoomService.getPageManager();
    }

    public PageManager getOldPageManager() {
        return oldRoomService.getPageManager();
    }

    /**
     * Shows a document's first page on the whiteboard, through the server in use.
     */
    public void openDoc(ScribbleView scribbleView, String docId) {
        (isNew ? getNewPageManager() : getOldPageManager()).openDoc(scribbleView, docId);
    }
}
