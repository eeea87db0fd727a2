// Stand-in for React Native's ReactContext: React Native can't run here (see README).
// The host puts the packages' native modules and the JS side's modules (such as the event
// receiver) into it; the views and modules fetch them by class.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, Object> nativeModules = new HashMap<>();
    private final Map<Class<?>, Object> jsModules = new HashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    public void addNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getClass(), module);
        }
    }

    public <T> void setJSModule(Class<T> jsInterface, T module) {
        jsModules.put(jsInterface, module);
    }

    public <T> T getNativeModule(Class<T> moduleInterface) {
        return moduleInterface.cast(nativeModules.get(moduleInterface));
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsModules.get(jsInterface));
    }
}
