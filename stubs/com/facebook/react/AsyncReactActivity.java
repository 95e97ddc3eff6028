/* Stand-in for React Native (the host that loads the JS bundles and calls the native modules); not its code. */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.tormevel.frame.util.RnBundle;

/**
 * The split-bundle activity. It cannot run JS: on create it makes the app's native modules from
 * the Application's packages, once per app, as the real host does when it loads a bundle, sets
 * itself as the context's current activity and shows the component's name in a plain view.
 */
public abstract class AsyncReactActivity extends Activity {
    private static final String TAG = "AsyncReactActivity";

    public enum ScriptType {ASSET, FILE, NETWORK}

    private static ReactApplicationContext sReactContext;

    protected abstract String getMainComponentName();

    protected abstract RnBundle getBundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RnBundle bundle = getBundle();
        Log.i(TAG, "bundle " + bundle.scriptType + " " + bundle.scriptPath + " for " + getMainComponentName());
        reactContextOf(getApplication()).setCurrentActivity(this);
        TextView view = new TextView(this);
        view.setText(getMainComponentName());
        setContentView(view);
    }

    private static synchronized ReactApplicationContext reactContextOf(Application application) {
        if (sReactContext == null || sReactContext.getBaseContext() != application) {
            sReactContext = new ReactApplicationContext(application);
            sReactContext.createModules(((ReactApplication) application).getPackages());
        }
        return sReactContext;
    }
}
