/*
 * Forwards error messages and their throwables from the identity helpers to Android's error log.
 */
package com.amazon.identity.auth.device;

import android.util.Log;

/**
 * Log calls of the identity helpers.
 */
public final class AuthLogger {
    private AuthLogger() {
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
