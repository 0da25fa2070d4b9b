/*
 * Supplies the application context, package name and main-thread Handler that remote config code
 * depends on.
 */
package com.amazon.tv.remoteconfig.dagger;

import android.content.Context;
import android.os.Handler;

/**
 * Gives the application's context, package name and a main-thread handler.
 */
public interface ApplicationComponent {

    Context getApplicationContext();

    String getPackageName();

    Handler getMainHandler();
}
