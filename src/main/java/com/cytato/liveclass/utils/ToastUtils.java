/*
 * Shows short toasts from text or a string resource, and plays the device's default notification
 * sound once.
 */
package com.cytato.liveclass.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Plays the device's notification sound once.
     */
    public static void playMessageSound(Context context) {
        // getRingtone may give null when no sound can be resolved, hence the check before playing.
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
