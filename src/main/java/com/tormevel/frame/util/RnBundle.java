/*
 * Plain mutable holder that an activity's getBundle fills in and returns.
 */
package com.tormevel.frame.util;

import com.facebook.react.AsyncReactActivity;

/**
 * Where a screen's JS bundle is loaded from.
 */
public class RnBundle {
    public AsyncReactActivity.ScriptType scriptType;
    public String scriptPath;
    public String scriptUrl;
}
