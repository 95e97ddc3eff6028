/*
 * Loads a native library when the class is first initialised and exposes its int-array glucose
 * calculation to Java.
 */
package com.velraria.comm.mylibrary;

public class GlucoseCalculationArray {
    static {
        System.loadLibrary("GlucoseCalculationArray");
    }

    public static native int[] GlucoseCalculation(int[] glucoseArray);

}
