/*
 * Gates Logcat output behind the static DEBUG flag, which starts false. Each method forwards to
 * android.util.Log at its own level only while DEBUG is true.
 */
package com.tormevel.utils;

import android.util.Log;

public class MSTLog {
    public static String TAG = "gnn";
    public static Boolean DEBUG = false;

    public static void logE(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void logD(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void logV(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, msg);
        }
    }
}
