/*
 * Holds the Context given at construction and hands that same instance back from providesContext.
 */
package com.amazon.whisperjoin.provisionableSDK.di.module;

import android.content.Context;

public class ContextModule {
    private final Context mContext;

    public ContextModule(final Context context) {
        mContext = context;
    }

    public Context providesContext() {
        return mContext;
    }
}
