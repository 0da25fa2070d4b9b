/*
 * Holds the application Context and derives from it the package name and a Handler bound to the
 * main looper, handing each out on request.
 */
package com.amazon.tv.remoteconfig.dagger;

import android.content.Context;
import android.os.Handler;

public class ApplicationModule {

    private final Context applicationContext;

    public ApplicationModule(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    Context providesApplicationContext() {
        return applicationContext;
    }

    String providesApplicationPackageName() {
        return applicationContext.getPackageName();
    }

    Handler providesMainHandler() {
        return new Handler(applicationContext.getMainLooper());
    }
}
