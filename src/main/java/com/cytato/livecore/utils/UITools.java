/*
 * Moves work onto the main thread or onto a shared, growing pool of background threads.
 */
package com.cytato.livecore.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UITools {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService ioExecutor = Executors.newCachedThreadPool();

    public static void runOnUiThread(Runnable runnable) {
        // Already on the main thread, the runnable runs at once and synchronously instead of being
        // queued behind pending messages.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void runOnIOThread(Runnable runnable) {
        ioExecutor.execute(runnable);
    }
}
