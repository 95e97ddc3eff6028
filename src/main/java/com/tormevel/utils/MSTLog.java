package com.tormevel.utils;

import android.util.Log;

public class MSTLog {
    public static String TAG = "gnn";
    public static Boolean DEBUG = false;

    public static void logE(String TAG, String msg) {
        if (DEBUG) {
            Log.e(TAG, msg);
        }
    }

    public static void logD(String TAG, String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void logV(String TAG, String msg) {
        if (DEBUG) {
            Log.v(TAG, msg);
        }
    }
}
