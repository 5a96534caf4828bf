// Stand-in for the React Native runtime (can't be had here): a JavaScript object handed to a
// native method. toString() gives {"NativeMap":{...}} with the object as JSON.
package com.facebook.react.bridge;

public interface ReadableMap {
}
