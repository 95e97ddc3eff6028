/*
 * Registers with React Native one native module, YNNativeIMMethod, and one view manager,
 * MyTextViewManager, building a new instance of each whenever React asks.
 */
package com.tencent.IM.rnMethod;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.tencent.IM.rnView.MyTextViewManager;

import java.util.Arrays;
import java.util.List;

public class MyReactPackage implements ReactPackage {
    //createNativeModules 一个主要的目的是提供 NativeModule
    @Override
    public List<NativeModule > createNativeModules(ReactApplicationContext reactContext) {
        // Building the module also stores this context in EmitterCenter, so emit works only after
        // React has called this method.
        return Arrays.<NativeModule>asList(new YNNativeIMMethod(reactContext));
    }
    //createViewManagers 一个主要的目的是提供 ViewManager
    @Override
    public  List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(new MyTextViewManager());
    }
}
