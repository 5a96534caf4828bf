// Stand-in for the React Native runtime (can't be had here): a module the JavaScript side
// reaches under its name.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
