/*
 * Starts the TV UI library: it creates the shared device info, then sets up the text and animation
 * helpers, each from the application context.
 */
package com.amazon.tv;

import android.content.Context;

import com.amazon.tv.config.DeviceInfo;
import com.amazon.tv.util.AnimValuesUI;
import com.amazon.tv.util.TextDelimiter;

/**
 * Entry point of the bundled TV UI library. The application calls {@link #init(Context)} first,
 * before anything else of the library is used.
 */
public class LauncherLibrary {

    private LauncherLibrary() {
    }

    /**
     * Sets up the library's process-wide state from the application context.
     *
     * @param context any context of the application
     */
    public static void init(Context context) {
        // The helpers receive the application context, never the one passed in, so an activity
        // passed here is not handed on.
        Context app = context.getApplicationContext();
        // TextDelimiter reads DeviceInfo, and nothing else creates it, so it must come first.
        DeviceInfo.createInstance(app, false);
        TextDelimiter.init(app);
        AnimValuesUI.init(app);
    }
}
