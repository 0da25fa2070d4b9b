/*
 * Logs exceptions that the library caught but could not deal with, at error level, with a fixed
 * message and the stack trace.
 */
package com.amazon.tv;

import android.util.Log;

/**
 * Reports exceptions that the library catches but cannot handle.
 */
public class UnhandledException {

    private UnhandledException() {
    }

    /**
     * Logs the exception as an error under the caller's tag.
     */
    public static void onException(String tag, Throwable throwable) {
        Log.e(tag, "Unhandled exception", throwable);
    }
}
