/*
 * Lazily created singleton whose e() logs at error level. "" + msg turns a null message into
 * "null".
 */
package com.cytato.liveclass.utils;

import android.util.Log;

public class LogUtils {
    private static LogUtils instance;

    public static synchronized LogUtils getInstance() {
        if (instance == null) {
            instance = new LogUtils();
        }
        return instance;
    }

    public void e(String tag, String msg) {
        Log.e(tag, "" + msg);
    }
}
