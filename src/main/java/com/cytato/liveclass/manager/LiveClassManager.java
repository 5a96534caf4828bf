package com.cytato.liveclass.manager;

import android.content.Context;

import com.cytato.liveclass.entity.PublicEnum;
import com.cytato.liveclass.entity.UploadLogFileInfo;
import com.cytato.liveclass.entity.WCRClassJoinInfo;

/**
 * Holds the SDK context, the class being joined, the room's live status, the message server
 * address and the upload log file info, shared through one instance.
 */
public class LiveClassManager {

    private static LiveClassManager sInstance;
    private Context context;
    private WCRClassJoinInfo classInfo;
    private RoomStatus roomStatus = new RoomStatus();
    private String serverAddress;
    private UploadLogFileInfo uploadLogFileInfo;

    private LiveClassManager() {
    }

    public static LiveClassManager getInstance() {
        if (sInstance == null) {
            synchronized (LiveClassManager.class) {
                if (sInstance == null) {
                    sInstance = new LiveClassManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 使用前调用该方法做初始化操作: keeps the application context and makes the request queue.
     */
    public void initSDK(Context context) {
        this.context = context.getApplicationContext();
        RequestManager.init(this.context);
    }

    public Context getContext() {
        return context;
    }

    public WCRClassJoinInfo getClassInfo() {
        return classInfo;
    }

    /**
     * Another class joined starts from a fresh room status.
     */
    public void setClassInfo(WCRClassJoinInfo classInfo) {
        if (classInfo != this.classInfo) {
            roomStatus = new RoomStatus();
        }
        this.classInfo = classInfo;
    }

    public RoomStatus getRoomStatus() {
        return roomStatus;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public UploadLogFileInfo getUploadLogFileInfo() {
        return uploadLogFileInfo;
    }

    public void setUploadLogFileInfo(UploadLogFileInfo uploadLogFileInfo) {
        this.uploadLogFileInfo = uploadLogFileInfo;
    }

    /**
     * Live state of the room: the network type and whether the teacher is in.
     */
    public static class RoomStatus {
        private PublicEnum.NetState netState;
        private boolean teacherOnline;

        public void setNetState(PublicEnum.NetState netState) {
            this.netState = netState;
        }

        public boolean isTeacherOnline() {
            return teacherOnline;
        }

        public void setTeacherOnline(boolean teacherOnline) {
            this.teacherOnline = teacherOnline;
        }
    }
}
