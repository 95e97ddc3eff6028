/*
 * Replaces LocalActivityManager under Robolectric. Each started page is built by an
 * ActivityController and kept in a list, with the current one in mResumed. Starting a page pauses
 * the previous one, and dispatchDestroy pauses the current page, then stops and destroys every
 * page that was started.
 */
package com.tormevel;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Host shim: LocalActivityManager starts embedded activities through ActivityThread, which
 * Robolectric does not run; this starts and destroys them through Robolectric, one resumed at a
 * time.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();
    private ActivityController<? extends Activity> mResumed;

    @Implementation
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        if (mResumed != null) {
            mResumed.pause();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The chain stops short of visible(), and the window is returned for the caller to show.
        // The id is not used, so starting the same id twice builds a second activity.
        mResumed = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
        mStarted.add(mResumed);
        return mResumed.get().getWindow();
    }

    @Implementation
    protected void dispatchDestroy(boolean finishing) {
        if (mResumed != null) {
            mResumed.pause();
        }
        for (ActivityController<? extends Activity> page : mStarted) {
            page.stop().destroy();
        }
        // Cleared so that a second dispatchDestroy does nothing.
        mStarted.clear();
        mResumed = null;
    }
}
