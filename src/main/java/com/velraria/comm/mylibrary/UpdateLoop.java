/*
 * Wraps a Handler on one Looper so Bluetooth work runs on a single thread: the main thread, or a
 * HandlerThread started for the loop. postIfNeeded runs work inline when already on that thread
 * and posts it otherwise, while postDelay and removeCallback handle timed work.
 */
package com.velraria.comm.mylibrary;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A looper that Bluetooth work is posted to: the main thread's, or a thread of its own.
 */
public class UpdateLoop {

    public interface Callback {
        void onUpdate(double deltaTime_seconds);
    }

    private final Handler mHandler;
    private final Callback mCallback;

    private UpdateLoop(Looper looper, Callback callback) {
        mHandler = new Handler(looper);
        mCallback = callback;
    }

    public static UpdateLoop newMainThreadLoop(Callback callback) {
        return new UpdateLoop(Looper.getMainLooper(), callback);
    }

    public static UpdateLoop newAnonThreadLoop(Callback callback) {
        HandlerThread thread = new HandlerThread("UpdateLoop");
        // The thread is started before getLooper, which waits until the new thread has made its
        // looper; on a thread not yet started it would return null.
        thread.start();
        return new UpdateLoop(thread.getLooper(), callback);
    }

    /* True when the calling thread is not the loop's own. */
    public boolean postNeeded() {
        // A thread with no looper gets null here, which never matches, so work from it is always
        // posted.
        return Looper.myLooper() != mHandler.getLooper();
    }

    public void postIfNeeded(Runnable runnable) {
        if (postNeeded()) {
            mHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public void postDelay(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void removeCallback(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }
}
