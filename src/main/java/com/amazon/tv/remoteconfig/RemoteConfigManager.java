/*
 * Entry point that builds the dependency graph once per process and hands out one
 * RemoteConfigClient per client id. getInstance lazily creates the singleton from the application
 * context, and its constructor chains the application, network and core components.
 * getRemoteConfigClient then reuses a cached client or creates one through the core component's
 * factory and caches it in a static map.
 */
package com.amazon.tv.remoteconfig;

import android.content.Context;

import com.amazon.tv.remoteconfig.dagger.ApplicationComponent;
import com.amazon.tv.remoteconfig.dagger.ApplicationModule;
import com.amazon.tv.remoteconfig.dagger.DaggerApplicationComponent;
import com.amazon.tv.remoteconfig.network.DaggerNetworkComponent;
import com.amazon.tv.remoteconfig.network.NetworkComponent;
import com.amazon.tv.remoteconfig.network.NetworkModule;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

public final class RemoteConfigManager {

    /**
     * Static cache keyed by client id; entries are never removed, so each id keeps its first
     * client for the life of the process.
     */
    private static final Map<String, RemoteConfigClient> REMOTE_CONFIG_CLIENT_INSTANCE_MAP = new HashMap<String, RemoteConfigClient>();
    /**
     * volatile lets the unsynchronized first check in getInstance see a fully built instance.
     */
    private static volatile RemoteConfigManager sRemoteConfigManager;

    private final RemoteConfigCoreComponent remoteConfigCoreComponent;
    private final ApplicationComponent applicationComponent;
    private final NetworkComponent networkComponent;

    private RemoteConfigManager(@NonNull final Context applicationContext) {
        final ApplicationModule applicationModule = new ApplicationModule(applicationContext);
        final RemoteConfigCoreModule remoteConfigCoreModule = new RemoteConfigCoreModule();
        final NetworkModule networkModule = new NetworkModule();

        this.applicationComponent = DaggerApplicationComponent.builder()
                .applicationModule(applicationModule)
                .build();

        // The network component depends on the application component, so it is built second, and
        // the core component, which needs both, last.
        this.networkComponent = DaggerNetworkComponent.builder()
                .applicationComponent(this.applicationComponent)
                .networkModule(networkModule)
                .build();


        this.remoteConfigCoreComponent = DaggerRemoteConfigCoreComponent.builder()
                .remoteConfigCoreModule(remoteConfigCoreModule)
                .applicationComponent(this.applicationComponent)
                .networkComponent(this.networkComponent)
                .build();
    }

    public static RemoteConfigManager getInstance(@NonNull final Context applicationContext) {

        if (sRemoteConfigManager == null) {
            // Only the application context is kept, never the caller's own context, and a null one
            // is rejected.
            if (applicationContext.getApplicationContext() != null) {
                synchronized (RemoteConfigManager.class) {
                    // Checked again under the lock so two threads racing past the first check
                    // build only one manager.
                    if (sRemoteConfigManager == null) {
                        sRemoteConfigManager = new RemoteConfigManager(applicationContext.getApplicationContext());
                    }
                }
            } else {
                throw new IllegalArgumentException("Context should not be null");
            }
        }

        return sRemoteConfigManager;

    }

    public synchronized RemoteConfigClient getRemoteConfigClient(@NonNull final RemoteConfigClientParams remoteConfigClientParams) {

        final String clientId = remoteConfigClientParams.getClientId();

        // A later call with the same client id but other params, such as a new region or default,
        // returns the existing client and ignores the new params.
        if (REMOTE_CONFIG_CLIENT_INSTANCE_MAP.containsKey(clientId)) {
            return REMOTE_CONFIG_CLIENT_INSTANCE_MAP.get(clientId);

        }

        // Each new client gets its own factory, store and fetcher from the component.
        final RemoteConfigClientImpl remoteConfigClient = this.remoteConfigCoreComponent
                .getRemoteConfigClientImplFactory()
                .create(remoteConfigClientParams);

        REMOTE_CONFIG_CLIENT_INSTANCE_MAP.put(clientId, remoteConfigClient);

        return remoteConfigClient;
    }
}
