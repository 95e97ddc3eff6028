/*
 * Opens one React Native screen as its own Android activity. getMainComponentName returns the name
 * held in name. getBundle describes an ASSET-type script file for AsyncReactActivity to run.
 */
package com.tormevel.jspage;

import android.os.Bundle;

import com.facebook.react.AsyncReactActivity;
import com.tormevel.frame.util.RnBundle;

public class MSTHosInWbRootIndex extends AsyncReactActivity {

    /**
     * The same string is also the base of the bundle file name below.
     */
    private static String name = "MSTHosInWbRootIndex";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getMainComponentName() {
        return name;
    }

    @Override
    protected RnBundle getBundle() {
        RnBundle rnBundle = new RnBundle();
        rnBundle.scriptType = ScriptType.ASSET;
        // Path and URL carry the same file name.
        rnBundle.scriptPath = "MSTHosInWbRootIndex.android.bundle";
        rnBundle.scriptUrl = "MSTHosInWbRootIndex.android.bundle";
        return rnBundle;
    }
}
