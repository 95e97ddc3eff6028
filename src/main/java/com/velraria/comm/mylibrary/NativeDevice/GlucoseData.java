/*
 * Mutable bean for one meter record, filled field by field through setters and read back through
 * getters; every field starts at zero.
 */
package com.velraria.comm.mylibrary.NativeDevice;

/**
 * One meter reading: the meter's date and time, the value, and its flags.
 */
public class GlucoseData {
    /**
     * Calendar fields are stored exactly as given, with no range or date checks, so any int is
     * accepted.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    /**
     * Kept in whatever unit the meter sends; no conversion happens here.
     */
    private int glucose;
    /**
     * mask and flagValue are kept as raw ints; this class gives their bits no meaning.
     */
    private int mask;
    private int flagValue;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getGlucose() {
        return glucose;
    }

    public void setGlucose(int glucose) {
        this.glucose = glucose;
    }

    public int getMask() {
        return mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public int getFlagValue() {
        return flagValue;
    }

    public void setFlagValue(int flagValue) {
        this.flagValue = flagValue;
    }
}
