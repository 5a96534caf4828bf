package com.garrora.mediasdk;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The SDK's log: every line goes to logcat and, once a log directory is set, is appended to
 * talmedia.log in it.
 */
public class TALLog {
    private static final String TAG = "TALMedia";
    private static File sLogFile;

    static synchronized void setLogDirectory(String directory) {
        File dir = new File(directory);
        dir.mkdirs();
        sLogFile = new File(dir, "talmedia.log");
    }

    public static synchronized void debug(String msg) {
        Log.d(TAG, msg);
        if (sLogFile == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(sLogFile, true)) {
            writer.write(msg + "\n");
        } catch (IOException e) {
            Log.w(TAG, "log file not writable: " + sLogFile);
        }
    }
}
