/*
 * Immutable value object built through either constructor; whichever of time and index was not
 * given keeps its default.
 */
package com.velraria.comm.DGMS.algorithm;

import java.util.Date;

/**
 * A reference (finger-stick) glucose value, taken either at a time or at a reading's index.
 */
public class Reference {

    private Double value;
    private Date time;
    /**
     * Zero when built with a time, while time is null when built with an index, so callers must
     * know which constructor was used.
     */
    private int index;

    public Reference(double value, Date time) {
        this.value = value;
        this.time = time;
    }

    public Reference(double value, int index) {
        this.value = value;
        this.index = index;
    }

    public Double getValue() {
        return value;
    }

    public Date getTime() {
        return time;
    }

    public int getIndex() {
        return index;
    }
}
