/*
 * Sends named events with an optional payload from Java to React Native's JavaScript side through
 * the device event emitter.
 */
package com.velraria.comm.mylibrary;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class KOJNativeEventManager extends ReactContextBaseJavaModule {
    public KOJNativeEventManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * A null params value emits the event with no payload. The call returns nothing and waits for
     * no reply from JavaScript.
     */
    public void sendCustomEvent(String eventName, @Nullable Object params) {
        sendEvent(getReactApplicationContext(), eventName, params);

    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable Object params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        // JavaScript looks up this module under this name in NativeModules, so renaming it breaks
        // those lookups.
        return "KOJNativeEventManager";
    }
}
