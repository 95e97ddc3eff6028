/* Stand-in for React Native (the host that loads the JS bundles and calls the native modules); not its code. */
package com.facebook.react;

import java.util.List;

/** The Application side of the host: it hands the host the app's packages. */
public interface ReactApplication {
    /**
     * Real React Native's ReactApplication instead returns a ReactNativeHost, which lists the
     * packages.
     */
    List<ReactPackage> getPackages();
}
