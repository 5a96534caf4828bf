// Stand-in for the React Native runtime (can't be had here): a native view the JavaScript side
// may render. The stand-in renders no JavaScript, so it makes none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
