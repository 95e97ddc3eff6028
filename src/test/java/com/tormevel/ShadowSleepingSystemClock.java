/*
 * Makes SystemClock.sleep under Robolectric's paused looper both advance its clock and block the
 * calling thread in real time.
 */
package com.tormevel;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host shim: Robolectric's SystemClock.sleep only moves its clock, so a thread that sleeps while it
 * waits for another thread (the device library's socket connects) would not wait at all; this one
 * also lets that time pass, as a device does.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        ShadowPausedSystemClock.sleep(millis);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the real sleep early; the flag is set again so the caller can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }
}
