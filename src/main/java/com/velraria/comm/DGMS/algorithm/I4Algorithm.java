/*
 * Constant set of five offsets in steps of 20. getValue gives the number itself, and declaration
 * order matches value order, so neighbouring constants are one step apart.
 */
package com.velraria.comm.DGMS.algorithm;

/**
 * The background-current offsets that Algorithm20 subtracts from the smoothed current (I3) to
 * give I4. It starts at I4_40 and steps down for a small K, up for a large one.
 */
public enum I4Algorithm {
    I4_0(0),
    I4_20(20),
    I4_40(40),
    I4_60(60),
    I4_80(80);

    private final int value;

    I4Algorithm(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
