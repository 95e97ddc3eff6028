/*
 * Holds a weak reference to the most recently resumed activity in one eagerly created static
 * instance, so a finished activity can still be garbage collected.
 */
package com.tormevel;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Knows the activity that was resumed last; MainApplication tells it.
 */
public class MyActivityManager {
    private static final MyActivityManager sInstance = new MyActivityManager();
    private WeakReference<Activity> mCurrentActivity;

    public static MyActivityManager getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        // Null before the first resume, or once the referenced activity has been collected.
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }
}
