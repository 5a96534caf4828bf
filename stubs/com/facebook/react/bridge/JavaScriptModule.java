// Stand-in for the React Native runtime (can't be had here): a module of the JavaScript side that
// native code may call; packages of older React Native versions list theirs.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
