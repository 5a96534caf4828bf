/*
 * Application entry for a React Native app. A ReactNativeHost, built once with this application,
 * supplies two packages: WCRPackage for the app's own native module and the splash-screen package.
 * onCreate initialises the live-class SDK with this application after the framework's own setup
 * has run.
 */
package com.prirarex.duigou;

import android.app.Application;

import com.cytato.liveclass.manager.LiveClassManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new WCRPackage(),
                    new SplashScreenReactPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LiveClassManager.getInstance().initSDK(this);
    }
}
