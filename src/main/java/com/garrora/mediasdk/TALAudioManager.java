/*
 * Switches audio output on headset plug broadcasts: one shared static receiver turns the
 * speakerphone off while the broadcast's state extra is 1 and on for any other value, then logs
 * the change. Callers register the receiver on a context and later unregister it from that same
 * context; unregistering where it was never registered is caught and ignored.
 */
package com.garrora.mediasdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Routes the sound to the wired headset while one is plugged in and to the speaker otherwise.
 */
public class TALAudioManager {
    private static final BroadcastReceiver sHeadsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "state" extra reads as 0 and counts as unplugged, so the speaker is
            // switched on.
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(!plugged);
            }
            TALLog.debug("headset " + (plugged ? "plugged" : "unplugged"));
        }
    };

    public static void registerHeadsetPlugReceiver(Context context) {
        context.registerReceiver(sHeadsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public static void unregisterHeadsetPlugReceiver(Context context) {
        try {
            context.unregisterReceiver(sHeadsetPlugReceiver);
        } catch (IllegalArgumentException e) {
            // not registered on this context
        }
    }
}
