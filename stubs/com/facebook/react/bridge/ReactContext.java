/* Stand-in for React Native (the host that loads the JS bundles and calls the native modules); not its code. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.View;

import com.facebook.react.ReactPackage;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The context the modules run in. No JS runs here: a call on a JS module (an event emitted through
 * RCTDeviceEventEmitter) is written to android.util.Log under the tag ReactNativeJS.
 */
public class ReactContext extends ContextWrapper {
    public static final String JS_LOG_TAG = "ReactNativeJS";

    private final List<NativeModule> nativeModules = new ArrayList<>();
    private final List<ViewManager> viewManagers = new ArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Creates the modules and view managers of the packages, as the host does when it loads a bundle. */
    public void createModules(List<ReactPackage> packages) {
        // Real ReactContext has no such method; the React host itself builds the packages' modules
        // and view managers when it loads a bundle.
        for (ReactPackage reactPackage : packages) {
            nativeModules.addAll(reactPackage.createNativeModules((ReactApplicationContext) this));
            viewManagers.addAll(reactPackage.createViewManagers((ReactApplicationContext) this));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    StringBuilder line = new StringBuilder();
                    for (Object arg : args) {
                        line.append(line.length() == 0 ? "" : " ").append(arg);
                    }
                    Log.i(JS_LOG_TAG, line.toString());
                    return null;
                });
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : nativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    /** Calls a module's @ReactMethod by the names JS uses, private ones included. */
    public Object callMethod(String moduleName, String methodName, Object... args) throws Throwable {
        // Real ReactContext has no such method, since JS reaches a @ReactMethod through the
        // bridge; here the first module whose name matches and its first declared method of that
        // name and argument count are called, and an exception thrown inside is rethrown
        // unwrapped.
        for (NativeModule module : nativeModules) {
            if (!module.getName().equals(moduleName)) {
                continue;
            }
            for (Method method : module.getClass().getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                        && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(module, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    /** Creates a native view by its manager's name and sets its props, as a JS render does. */
    public View createView(String viewManagerName, ReadableMap props) {
        // Real ReactContext has no such method; there the UIManager creates native views when JS
        // renders.
        for (ViewManager manager : viewManagers) {
            if (manager.getName().equals(viewManagerName)) {
                View view = manager.createView(new ThemedReactContext((ReactApplicationContext) this, currentActivity));
                manager.updateProperties(view, props);
                return view;
            }
        }
        return null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
