// Stand-in for the React Native runtime (can't be had here): the app's context with its
// registered native modules and the current activity. callNativeMethod is the JavaScript side's
// call of a module's @ReactMethod by module name and method name; a JSONObject argument arrives
// as a ReadableMap.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {

    private final Map<String, NativeModule> mModules = new HashMap<>();
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void registerNativeModule(NativeModule module) {
        mModules.put(module.getName(), module);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void callNativeMethod(String moduleName, String methodName, Object... jsArgs) {
        NativeModule module = mModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        Object[] args = new Object[jsArgs.length];
        for (int i = 0; i < jsArgs.length; i++) {
            args[i] = jsArgs[i] instanceof JSONObject ? new ReadableNativeMap((JSONObject) jsArgs[i]) : jsArgs[i];
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterTypes().length == args.length) {
                try {
                    method.invoke(module, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
                return;
            }
        }
        throw new IllegalArgumentException(moduleName + "." + methodName + " is not a @ReactMethod taking " + args.length + " arguments");
    }
}
