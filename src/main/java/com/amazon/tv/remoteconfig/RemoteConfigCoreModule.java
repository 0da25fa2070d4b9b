/*
 * Supplies the preferences file and the client factory that the core component hands out.
 */
package com.amazon.tv.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.Module;
import dagger.Provides;
import lombok.NonNull;

/**
 * core module to inject all core remote config items
 */
@Module
public class RemoteConfigCoreModule {

    @Provides
    SharedPreferences providesSharedPreferences(final Context context) {
        // The fixed name means every ConfigurationStore in the process shares one file, and
        // MODE_PRIVATE keeps that file private to this app.
        return context.getSharedPreferences("REMOTECONFIG_SHARED_PREFS", Context.MODE_PRIVATE);
    }

    @Provides
    RemoteConfigClientImpl.Factory providesRemoteConfigClientImplFactory(@NonNull final ConfigurationStore configurationStore,
                                                                         @NonNull final ConfigurationFetcher configurationFetcher) {
        return new RemoteConfigClientImpl.Factory(configurationStore, configurationFetcher);
    }
}
