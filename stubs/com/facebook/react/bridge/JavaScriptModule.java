/* Stand-in for React Native (the host that loads the JS bundles and calls the native modules); not its code. */
package com.facebook.react.bridge;

/** A JS-side module that native code calls through ReactContext.getJSModule. */
public interface JavaScriptModule {
}
