// Stand-in for React Native's ViewManager: React Native can't run here (see README).
// The host creates views with createView and sets props by the names of their @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    public void updateProperties(T viewToUpdate, Map<String, Object> props) {
        for (Map.Entry<String, Object> prop : props.entrySet()) {
            for (Method method : getClass().getMethods()) {
                ReactProp reactProp = method.getAnnotation(ReactProp.class);
                if (reactProp != null && reactProp.name().equals(prop.getKey())) {
                    try {
                        method.invoke(this, viewToUpdate, prop.getValue());
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException("Error while updating property '" + prop.getKey() + "'", e);
                    }
                }
            }
        }
    }

    public Map getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
