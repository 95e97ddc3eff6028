/*
 * Gives tests one way to run the app as on a device. launch opens the manifest's launcher
 * activity; reactContext returns the React context the native modules live in, relaunching when
 * that context belongs to an earlier test; stop tears down the device library between tests.
 * Events the app sends to JS are read back from Robolectric's log under the JS log tag, and
 * JsPromise records a promise's answer. The wait helpers poll for about five seconds at most and
 * idle the main looper so that posted work runs.
 */
package com.tormevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.tencent.IM.rnMethod.EmitterCenter;
import com.velraria.comm.mylibrary.BleDeviceManager;
import com.velraria.comm.mylibrary.RNMethodModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the app as a launcher does and reads what it sends to JS. */
public final class AppHarness {
    private AppHarness() {
    }

    /** Opens the manifest's launcher activity; the host then creates the app's native modules. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        stop();
        // Reset on each launch, so a value set by an earlier test is not carried into this one.
        RNMethodModule.includeAllInOne = false;
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Ends the device library as the end of the app's process would: its timers stop, and a new
     * app gets a new device manager.
     */
    public static void stop() {
        // Read by reflection because the field is private; with no manager yet there is nothing to
        // stop.
        BleDeviceManager manager = ReflectionHelpers.getStaticField(BleDeviceManager.class, "s_instance");
        if (manager != null) {
            ((Timer) ReflectionHelpers.getField(manager, "mHeartTimer")).cancel();
            ((Timer) ReflectionHelpers.getField(manager, "mDeviceTimer")).cancel();
            // Both timers are cancelled before the instance is dropped, so their threads do not
            // keep running into the next test.
            ReflectionHelpers.setStaticField(BleDeviceManager.class, "s_instance", null);
        }
    }

    /** Opens the activity that the app started last. */
    public static Activity openStarted() throws ClassNotFoundException {
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name its component, and that class must be an Activity, or asSubclass
        // throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The React context the app's modules were created in. */
    public static ReactApplicationContext reactContext() throws ClassNotFoundException {
        // Robolectric makes a new Application per test, so a context whose base is an older
        // Application belongs to a finished test, and the app is launched again.
        if (EmitterCenter.getReactContext() == null || EmitterCenter.getReactContext().getBaseContext() != RuntimeEnvironment.getApplication()) {
            launch();
        }
        return (ReactApplicationContext) EmitterCenter.getReactContext();
    }

    /** Waits until count events of this name were sent to JS, running the main looper meanwhile. */
    public static List<String> awaitEvents(String name, int count) throws InterruptedException {
        List<String> events = jsEvents(name);
        // 500 rounds of 10 ms bound the wait at about five seconds; the list is returned even if
        // it is still short.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            events = jsEvents(name);
        }
        return events;
    }

    /** The last event of this name, once there is one. */
    public static String awaitEvent(String name) throws InterruptedException {
        List<String> events = awaitEvents(name, 1);
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Each event sent to JS so far, as "NAME data". */
    public static List<String> jsEvents() {
        // Idled first, so events still queued on the main looper are logged before the log is
        // read.
        ShadowLooper.idleMainLooper();
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ReactApplicationContext.JS_LOG_TAG)) {
            events.add(item.msg);
        }
        return events;
    }

    /** The events sent to JS under this name. */
    public static List<String> jsEvents(String name) {
        List<String> events = new ArrayList<>();
        for (String event : jsEvents()) {
            // The space keeps a name from matching longer names: T8601MD_GET matches "T8601MD_GET
            // ..." but not "T8601MD_GET_BLOOD ...".
            if (event.startsWith(name + " ")) {
                events.add(event);
            }
        }
        return events;
    }

    /** A JS promise: what the module resolved or rejected it with. */
    public static final class JsPromise implements Promise {
        /**
         * Released by the first answer; a later resolve or reject still overwrites the fields but
         * cannot reset the latch.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        public volatile Object value;
        public volatile String rejection;

        @Override
        public void resolve(Object value) {
            this.value = value;
            done.countDown();
        }

        @Override
        public void reject(String message) {
            rejection = message;
            done.countDown();
        }

        @Override
        public void reject(String code, String message) {
            reject(message);
        }

        /** Waits for the answer, running the main looper meanwhile. */
        public JsPromise await() throws InterruptedException {
            // About five seconds at most; if no answer comes, the promise is returned with value
            // and rejection both null.
            for (int i = 0; i < 500 && done.getCount() > 0; i++) {
                ShadowLooper.idleMainLooper();
                done.await(10, TimeUnit.MILLISECONDS);
            }
            return this;
        }
    }
}
