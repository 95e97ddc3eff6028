/*
 * Registers five native modules with React Native: RNCommonMethod and four modules from the device
 * library, each built with the same application context. It adds no view managers, so the package
 * exposes only callable modules.
 */
package com.tormevel.reactpackage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.velraria.comm.mylibrary.RNIP4Module;
import com.velraria.comm.mylibrary.RNMSTCH34xGlucoseModule;
import com.velraria.comm.mylibrary.RNMSTGlucoseModule;
import com.velraria.comm.mylibrary.RNMethodModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules and the device library's modules.
 */
public class RNCommonPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new set of modules is built for each React context the bridge creates; JS reaches each
        // one by the name that module reports.
        return Arrays.<NativeModule>asList(new RNCommonMethod(reactContext),
                new RNMethodModule(reactContext),
                new RNIP4Module(reactContext),
                new RNMSTGlucoseModule(reactContext),
                new RNMSTCH34xGlucoseModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
