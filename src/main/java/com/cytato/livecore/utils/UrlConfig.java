package com.cytato.livecore.utils;

import android.text.TextUtils;

/**
 * Addresses of the class platform for the chosen environment. When the system property
 * "wcr.server" is set, every address points at that server instead.
 */
public class UrlConfig {

    public enum ENVIRONMENT_VARIABLE {
        PRODUCTION,
        TEST
    }

    public static ENVIRONMENT_VARIABLE environment = ENVIRONMENT_VARIABLE.PRODUCTION;

    /**
     * Base of APIService; ends with "/".
     */
    public static String API_HOST;
    /**
     * Base of the beacon reports; the report path ("/critical.gif" ...) is appended.
     */
    public static String REPORT_URL;
    /**
     * Secret appended to the parameter digest when signing requests.
     */
    public static String FC_API_SECRET;

    static {
        RELOAD();
    }

    public static void RELOAD() {
        if (environment == ENVIRONMENT_VARIABLE.TEST) {
            API_HOST = "https://api.test.wcr.example/";
            REPORT_URL = "https://log.test.wcr.example";
            FC_API_SECRET = "wcr-test-secret";
        } else {
            API_HOST = "https://api.wcr.example/";
            REPORT_URL = "https://log.wcr.example";
            FC_API_SECRET = "wcr-secret";
        }
        String server = System.getProperty("wcr.server");
        if (!TextUtils.isEmpty(server)) {
            API_HOST = server + "/";
            REPORT_URL = server + "/report";
        }
    }
}
