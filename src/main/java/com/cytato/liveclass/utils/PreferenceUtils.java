/*
 * Lazily created singleton over the private "liveclass" preferences file.
 */
package com.cytato.liveclass.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cytato.liveclass.manager.LiveClassManager;

/**
 * The SDK's shared preferences, opened with the context LiveClassManager holds.
 */
public class PreferenceUtils {
    private static final String NAME = "liveclass";
    private static PreferenceUtils instance;
    private SharedPreferences preferences;

    private PreferenceUtils(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceUtils getInstance() {
        if (instance == null) {
            // The context is read only on the first call, so LiveClassManager must already hold
            // one by then.
            instance = new PreferenceUtils(LiveClassManager.getInstance().getContext());
        }
        return instance;
    }

    public String getStringValue(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void setIntValue(String key, int value) {
        // apply() writes to disk in the background, but a read right after sees the new value.
        preferences.edit().putInt(key, value).apply();
    }
}
