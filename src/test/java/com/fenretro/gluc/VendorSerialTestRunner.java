/*
 * Runs tests with Robolectric but keeps its instrumenting class loader off two android.hardware
 * classes, so tests see the versions on the class path, which have the vendor methods they call.
 */
package com.fenretro.gluc;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric takes android.hardware.SerialManager from its Android jar, which lacks the
 * all-in-one machine's vendor methods: this runner leaves it, and its listener, to the class path,
 * where the stand-in in stubs/ is.
 */
public class VendorSerialTestRunner extends RobolectricTestRunner {
    public VendorSerialTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's own configuration for the method and only adds the two
        // exclusions.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("android.hardware.SerialManager")
                .doNotAcquireClass("android.hardware.SerialDataListener")
                .build();
    }
}
