/* Stand-in for React Native (the host that loads the JS bundles and calls the native modules); not its code. */
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array that JS and the modules exchange, backed by a plain Java list. */
public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    public int getInt(int index) { return ((Number) get(index)).intValue(); }
    public double getDouble(int index) { return ((Number) get(index)).doubleValue(); }
    public void pushMap(ReadableMap map) { add(map); }
    public void pushInt(int value) { add(value); }
    public void pushDouble(double value) { add(value); }
}
