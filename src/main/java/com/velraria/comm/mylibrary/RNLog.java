/*
 * Wraps android.util.Log so that output happens only while the static DEBUG flag is true;
 * printMethodCallStack logs a caller's stack frames.
 */
package com.velraria.comm.mylibrary;

import android.util.Log;

public class RNLog {
    /**
     * Public and mutable: setting it to false silences every method in this class.
     */
    public static Boolean DEBUG = true;
    public static void d(String tag,String msg){
        if(DEBUG){
            Log.d(tag,msg);
        }
    }

    public static void v(String tag,String msg){
        if(DEBUG){
            Log.v(tag,msg);
        }
    }

    public static void i(String tag,String msg){
        if(DEBUG){
            Log.i(tag,msg);
        }
    }

    public static void e(String tag,String msg){
        if(DEBUG){
            Log.e(tag,msg);
        }
    }

    /**
     * Frame 0 is this method and is skipped, so [0] is its direct caller; count 3 gives min 5 and
     * logs frames 1 to 4 as [0] to [3].
     */
    public static void printMethodCallStack(String tag,int count) {

        if (DEBUG) {
            StackTraceElement[] stack = (new Throwable()).getStackTrace();

            int min = Math.min(stack.length, count + 2);

            for (int next = 1; next < min; ++next) {
                StackTraceElement frame = stack[next];

                Log.i(tag,"[" + (next - 1) + "]" + frame.getClassName() + "." + frame.getMethodName() + "(...)"
                        );
                Log.i(tag,"\t--" + frame.getFileName() + "#" + frame.getLineNumber());
            }
        }
    }
}
