// React Native stand-in (stubs/): the context that native modules live on. It keeps the modules by
// name, the resumed activity, and the JavaScript modules that whoever plays JavaScript registers.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    /**
     * Unregistered interfaces give null here; React Native returns a JavaScript proxy.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsModules.get(jsInterface));
    }

    /** Stand-in only: how native modules are made known, as the bridge does at start. */
    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getName(), module);
    }

    /** Stand-in only: whoever plays JavaScript receives the calls made on jsInterface. */
    public <T> void registerJSModule(Class<T> jsInterface, T implementation) {
        jsModules.put(jsInterface, implementation);
    }
}
