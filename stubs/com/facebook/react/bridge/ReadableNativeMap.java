// Stand-in for the React Native runtime (can't be had here): the map the bridge builds from a
// JavaScript object (given here as a JSONObject).
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

class ReadableNativeMap implements ReadableMap {

    private final String mJson;

    ReadableNativeMap(JSONObject jsObject) {
        try {
            mJson = new JSONObject().put("NativeMap", new JSONObject(jsObject.toString())).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return mJson;
    }
}
