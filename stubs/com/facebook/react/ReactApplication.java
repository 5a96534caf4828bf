// Stand-in for the React Native runtime (can't be had here: its JavaScript engine is native
// Android code). The app's Application hands out its ReactNativeHost through this interface.
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
