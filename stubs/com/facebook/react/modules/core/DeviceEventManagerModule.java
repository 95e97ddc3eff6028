/* Stand-in for React Native (the host that loads the JS bundles and calls the native modules); not its code. */
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * Real DeviceEventManagerModule is itself a native module; here it only holds the emitter
 * interface.
 */
public class DeviceEventManagerModule {
    /** The JS event emitter; ReactContext writes each emit to the ReactNativeJS log. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
