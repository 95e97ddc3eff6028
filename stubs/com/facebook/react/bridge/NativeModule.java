/* Stand-in for React Native (the host that loads the JS bundles and calls the native modules); not its code. */
package com.facebook.react.bridge;

public interface NativeModule {
    /**
     * Real NativeModule declares more, such as initialize and invalidate.
     */
    String getName();
}
