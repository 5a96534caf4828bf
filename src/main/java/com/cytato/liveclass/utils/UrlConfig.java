package com.cytato.liveclass.utils;

/**
 * Addresses of the class platform for the chosen environment. RELOAD() rebuilds them after
 * environment changes. When the system property "wcr.server" holds a base address (a server on
 * this machine), every address points at that base instead.
 */
public class UrlConfig {

    public enum ENVIRONMENT_VARIABLE {
        RELEASE,
        TEST
    }

    public static ENVIRONMENT_VARIABLE environment = ENVIRONMENT_VARIABLE.RELEASE;

    /** Placeholder of our own; the platform's API secret is not part of this source. */
    public static String FC_API_SECRET = "wcr-api-secret-placeholder";

    /** Beacon base; reports append "/<name>.gif". */
    public static String REPORT_URL;
    /** Platform API host. */
    public static String FC_API_HOST;
    /** Host of the class pages (question page, question results). */
    public static String FC_PAGE_HOST;
    public static String QUESTION_PAGE_ADDRESS;
    /** POST uid, classtype, guid, instid, lesson_id: answers UploadLogFileInfo. */
    public static String FC_UPLOAD_LOG_FILE;
    /** POST lesson_id: answers JoinRoomResult. */
    public static String REPLAY_ALLOW;
    /** GET lesson_id: answers RoomLevelConfigInfo. */
    public static String CLOUD_CONFIG;
    /** GET i, t, l, sign: answers ChatConfig (data is the channel server address). */
    public static String CHANNEL_ADDRESS;
    /** POST lesson_id, institution_id, user_id, third_token: answers GetReplayDetailResult. */
    public static String RELAY_STATE;
    /** POST class_id, user_id, token, rating, comment: answers {status, message} (status "1" = recorded). */
    public static String COMMENT_SUBMIT;

    static {
        RELOAD();
    }

    public static void RELOAD() {
        String server = System.getProperty("wcr.server");
        String report;
        String api;
        String page;
        if (server != null && !server.isEmpty()) {
            report = server + "/report";
            api = server;
            page = server;
        } else if (environment == ENVIRONMENT_VARIABLE.TEST) {
            report = "http://test-report.lessonhost.example";
            api = "http://test-api.lessonhost.example";
            page = "http://test-nclient.lessonhost.example";
        } else {
            report = "https://report.lessonhost.example";
            api = "https://api.lessonhost.example";
            page = "https://nclient.lessonhost.example";
        }
        REPORT_URL = report;
        FC_API_HOST = api;
        FC_PAGE_HOST = page;
        QUESTION_PAGE_ADDRESS = page + "/question/answer";
        FC_UPLOAD_LOG_FILE = api + "/log/uploadinfo";
        REPLAY_ALLOW = api + "/replay/allow";
        CLOUD_CONFIG = api + "/config/room";
        CHANNEL_ADDRESS = api + "/chat/address";
        RELAY_STATE = api + "/replay/state";
        COMMENT_SUBMIT = api + "/comment/submit";
    }
}
