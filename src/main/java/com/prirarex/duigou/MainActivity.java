/*
 * React Native host activity that shows the splash screen before the base onCreate and serves the
 * JavaScript component named "jr_dgClass".
 */
package com.prirarex.duigou;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the splash is already up while React starts.
        SplashScreen.show(this,true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getMainComponentName() {
        return "jr_dgClass";
    }
}
