/*
 * Sets up the app process for React Native. onCreate stores the singleton, then registers activity
 * lifecycle callbacks. These start the IM kit once, when the first activity is created, and record
 * each resumed activity in MyActivityManager. getPackages hands React Native the IM package and
 * RNCommonPackage, whose native modules the JS screens call.
 */
package com.tormevel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.telnotra.Constants;
import com.tencent.IM.rnMethod.MyReactPackage;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tormevel.frame.RootTabActivity;
import com.tormevel.reactpackage.RNCommonPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Assigned in onCreate before the lifecycle callbacks are registered, so it is already set
     * when any callback runs.
     */
    public static MainApplication instance;
    /**
     * Set by RootTabActivity when it is created; RNCommonMethod reads its tab bar.
     */
    public RootTabActivity mainActivity;
    /**
     * Read and written only inside the synchronized initDelay. It turns true before the init call,
     * so init runs at most once even if it throws.
     */
    private boolean mDelayInitDone = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Called for every activity created, recreated ones included; the flag makes every
                // call after the first return at once.
                initDelay();
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only resumes are recorded. A pause or destroy leaves the last resumed activity
                // in place, held weakly.
                MyActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The deferred start of the IM kit, run once as the app's first screen is created, before its JS
     * can call the IM module.
     */
    public synchronized void initDelay() {
        if (mDelayInitDone) {
            return;
        }
        mDelayInitDone = true;
        TUIKit.init(this, Constants.SDKAPPID);
    }

    @Override
    public List<ReactPackage> getPackages() {
        // Builds a new list with new package objects on each call.
        return Arrays.<ReactPackage>asList(new MyReactPackage(), new RNCommonPackage());
    }
}
