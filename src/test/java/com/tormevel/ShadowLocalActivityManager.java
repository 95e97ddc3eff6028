package com.tormevel;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host shim: LocalActivityManager starts embedded activities through ActivityThread, which
 * Robolectric does not run; this starts them through Robolectric, one resumed at a time.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    private ActivityController<? extends Activity> mResumed;

    @Implementation
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        if (mResumed != null) {
            mResumed.pause();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        mResumed = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
        return mResumed.get().getWindow();
    }
}
