/* Stand-in for React Native (the host that loads the JS bundles and calls the native modules); not its code. */
package com.facebook.react.bridge;

public interface ReadableMap {
    /**
     * Real ReadableMap also has getBoolean, getMap, isNull and more.
     */
    boolean hasKey(String name);
    ReadableArray getArray(String name);
    int getInt(String name);
    double getDouble(String name);
    String getString(String name);
}
