/*
 * Exposes to JavaScript a native module named "WCRManager" whose JoinClass method opens
 * ClassRoomActivity. The class map is passed as a string in the "extra_data" extra.
 */
package com.prirarex.duigou;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class ClassRoomModule extends ReactContextBaseJavaModule {
    public ClassRoomModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name.
        return "WCRManager";
    }

    @ReactMethod
    public void JoinClass(ReadableMap classInfo) {
        System.out.println(classInfo.toString());

        Activity activity = getCurrentActivity();
        Intent i = new Intent(getReactApplicationContext(),ClassRoomActivity.class);
        // ClassRoomActivity parses this string as JSON and expects a NativeMap object inside it.
        i.putExtra("extra_data", classInfo.toString());
        if (activity == null) {
            // No activity is current (app in the background or being recreated): start from the app.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(i);
        } else {
            activity.startActivity(i);
        }
    }
}
