/*
 * Forwards log lines to Android's Log, with one process-wide switch that drops debug lines until
 * setDebug(true) is called. Info, warning and error lines always pass through.
 */
package com.amazon.whisperjoin.common.sharedtypes.utility;

import android.util.Log;

/**
 * Log wrapper of the provisioning code. Debug lines are written only when debug logging is on.
 */
public final class WJLog {
    /**
     * Volatile so that a change made on one thread is seen by logging calls on every other thread.
     */
    private static volatile boolean sDebug = false;

    private WJLog() {
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
