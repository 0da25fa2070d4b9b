/*
 * Keeps one process-wide MainComponent in a static field. initializeMainComponent builds it from a
 * context and must run before getMainComponent, which throws IllegalStateException until then. A
 * second initialization logs a warning but still builds and stores a new component, so objects
 * injected earlier keep the instances of the component they were injected from.
 */
package com.amazon.whisperjoin.provisionableSDK.di;

import android.content.Context;

import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.provisionableSDK.di.module.ContextModule;
import com.amazon.whisperjoin.provisionableSDK.di.component.DaggerMainComponent;
import com.amazon.whisperjoin.provisionableSDK.di.component.MainComponent;

/**
 * A wrapper class to handle dagger initialization
 */
public class ProvisionableSDKDaggerWrapper {
    private static final String TAG = ProvisionableSDKDaggerWrapper.class.getSimpleName();

    /**
     * Protected rather than private, so code in this package or in a subclass can read or replace
     * the stored component directly.
     */
    protected static MainComponent sMainComponent;

    /**
     * Method to initialize the Main Dagger component
     *
     * @param context application context
     */
    public static void initializeMainComponent(Context context) {
        // Calling this again does not return early; it only logs, then falls through and replaces
        // the existing component.
        if (sMainComponent != null) {
            WJLog.w(TAG, "Main Component already initialized");
        }

        // ContextModule is the one module the builder requires; build() throws
        // IllegalStateException without it, while every other module falls back to a default
        // instance.
        sMainComponent = DaggerMainComponent.builder()
                .contextModule(new ContextModule(context))
                .build();
    }

    /**
     *
     * @return Main Component built using Dagger.
     */
    public static MainComponent getMainComponent() {
        // Fails fast with an exception instead of returning null, so a missing
        // initializeMainComponent call shows up at the first lookup.
        if (sMainComponent == null) {
            WJLog.e(TAG, "Main Component not initialized");
            throw new IllegalStateException("Main Component is not initialized");
        }
        return sMainComponent;
    }

    /**
     * Protected so the class can still be subclassed while callers use only its static members.
     */
    protected ProvisionableSDKDaggerWrapper() {}
}
