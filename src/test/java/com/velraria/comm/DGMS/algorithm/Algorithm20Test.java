/*
 * Checks the blood glucose values Algorithm20 gives for a run of sensor currents in nA and a
 * reference value: for the first readings, for out-of-range currents and for the offset step.
 */
package com.velraria.comm.DGMS.algorithm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Algorithm20Test {

    private static ArrayList<Double> run(double ref, Double... currents) {
        // A new Algorithm20 is made for each run, so no state carries between tests. Results are
        // rounded to one decimal: 5.75 gives 5.8, and 11.125 gives 11.1.
        return new Algorithm20().calculateBloodGlucose(0, ref, new ArrayList<>(Arrays.asList(currents)));
    }

    @Test
    public void firstReadingsReportTheReferenceThenFollowKAndOffset() {
        // 100 nA smoothed gives I4 = 100 - 40 = 60, so K = 60 / 5 = 12 at the fourth reading;
        // the fifth (130) smooths to 0.3 * 130 + 0.7 * 100 = 109, so (109 - 40) / 12 = 5.75.
        assertEquals(Arrays.asList(5.0, 5.0, 5.0, 5.0, 5.8), run(5.0, 100.0, 100.0, 100.0, 100.0, 130.0));
    }

    @Test
    public void currentsOutsideTheValidRangeGiveZero() {
        // 30 and 600 lie outside the valid range and give 0, while 100 reports the reference.
        assertEquals(Arrays.asList(0.0, 5.0, 0.0), run(5.0, 30.0, 100.0, 600.0));
    }

    @Test
    public void smallKStepsTheOffsetDown() {
        // I4 = 60 gives K = 60 / 10 = 6 (< 10), so the offset drops to 20: K = 80 / 10 = 8,
        // and a later 130 nA (smoothed 109) reads (109 - 20) / 8 = 11.1.
        assertEquals(Arrays.asList(10.0, 10.0, 10.0, 10.0, 11.1), run(10.0, 100.0, 100.0, 100.0, 100.0, 130.0));
    }
}
