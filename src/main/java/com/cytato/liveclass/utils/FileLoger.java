package com.cytato.liveclass.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes log lines to the logcat and to a day file in the "futurecloud" folder on external
 * storage, the folder the log upload service sends. Files are written on one background thread.
 */
public class FileLoger {
    private static final String FOLDER = "futurecloud";
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    public static void Log(String tag, String msg) {
        Log.d(tag, "" + msg);
        Date now = new Date();
        final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(now)
                + " " + tag + ": " + msg + "\n";
        final String name = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(now) + ".log";
        writer.execute(new Runnable() {
            @Override
            public void run() {
                File dir = new File(Environment.getExternalStorageDirectory(), FOLDER);
                if (!dir.exists() && !dir.mkdirs()) {
                    return;
                }
                try (FileWriter out = new FileWriter(new File(dir, name), true)) {
                    out.write(line);
                } catch (IOException e) {
                    Log.w("FileLoger", "write failed: " + e.getMessage());
                }
            }
        });
    }
}
