/*
 * Gives lazy, process-wide access to the private "livecore" shared preferences, which are opened
 * through the application context; only string reads are offered.
 */
package com.cytato.livecore.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    private static final String PREFERENCE_NAME = "livecore";
    private static PreferenceUtils sInstance;
    private final SharedPreferences preferences;

    private PreferenceUtils(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceUtils getInstance(Context context) {
        // The first caller's context decides; contexts passed later are ignored.
        if (sInstance == null) {
            sInstance = new PreferenceUtils(context);
        }
        return sInstance;
    }

    public String getStringValue(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
