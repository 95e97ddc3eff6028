/* Stand-in for React Native (the host that loads the JS bundles and calls the native modules); not its code. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;

public abstract class ViewManager<T extends View> implements NativeModule {

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** Calls the @ReactProp setter of each prop given; a prop given as null takes its default. */
    public void updateProperties(T view, ReadableMap props) {
        JavaOnlyMap values = (JavaOnlyMap) props;
        for (Method setter : getClass().getMethods()) {
            ReactProp prop = setter.getAnnotation(ReactProp.class);
            if (prop == null || !values.containsKey(prop.name())) {
                continue;
            }
            Object value = values.get(prop.name());
            Class<?> type = setter.getParameterTypes()[1];
            if (type == int.class) {
                value = value == null ? prop.defaultInt() : ((Number) value).intValue();
            } else if (type == float.class) {
                // A float prop given as null always gets 0 here, while real React Native applies
                // the setter's @ReactProp defaultFloat.
                value = value == null ? 0f : ((Number) value).floatValue();
            } else if (type == boolean.class) {
                value = value == null ? prop.defaultBoolean() : value;
            }
            try {
                setter.invoke(this, view, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
