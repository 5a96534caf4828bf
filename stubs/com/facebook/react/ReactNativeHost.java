// Stand-in for the React Native runtime (can't be had here): holds the app's packages and, on
// first use, the context with every module they register.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {

    private final Application mApplication;
    private ReactApplicationContext mReactContext;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public ReactApplicationContext getReactApplicationContext() {
        if (mReactContext == null) {
            mReactContext = new ReactApplicationContext(mApplication);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
                    mReactContext.registerNativeModule(module);
                }
            }
        }
        return mReactContext;
    }
}
