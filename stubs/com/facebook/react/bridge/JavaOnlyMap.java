/* Stand-in for React Native (the host that loads the JS bundles and calls the native modules); not its code. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** A map that JS and the modules exchange, backed by a plain Java map. */
public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
    public boolean hasKey(String name) { return containsKey(name); }
    public ReadableArray getArray(String name) { return (ReadableArray) get(name); }
    public int getInt(String name) { return ((Number) get(name)).intValue(); }
    public double getDouble(String name) { return ((Number) get(name)).doubleValue(); }
    public String getString(String name) { return (String) get(name); }
    public void putString(String key, String value) { put(key, value); }
    public void putInt(String key, int value) { put(key, value); }
    public void putDouble(String key, double value) { put(key, value); }
    public void putBoolean(String key, boolean value) { put(key, value); }
    public void putArray(String key, ReadableArray value) { put(key, value); }
    public void putMap(String key, ReadableMap value) { put(key, value); }
}
