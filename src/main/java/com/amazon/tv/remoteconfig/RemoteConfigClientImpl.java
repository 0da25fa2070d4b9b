/*
 * Binds one client's params to a store and a fetcher: reads come from the local store, and
 * syncConfig asks the fetcher to refresh that store from the server. Construction seeds the store
 * with the default configuration, and Factory creates instances that share the store and fetcher
 * it was given.
 */
package com.amazon.tv.remoteconfig;

import lombok.NonNull;

class RemoteConfigClientImpl implements RemoteConfigClient {

    private static final String TAG = "RemoteConfigClientImpl";

    private final ConfigurationStore configurationStore;
    private final ConfigurationFetcher configurationFetcher;
    private final RemoteConfigClientParams remoteConfigClientParams;

    RemoteConfigClientImpl(@NonNull final RemoteConfigClientParams remoteConfigClientParams,
                           @NonNull final ConfigurationStore configurationStore,
                           @NonNull final ConfigurationFetcher configurationFetcher) {
        this.remoteConfigClientParams = remoteConfigClientParams;
        this.configurationStore = configurationStore;
        this.configurationFetcher = configurationFetcher;
        // Seeding runs in the constructor so getConfigAsString has a value before any sync
        // completes.
        initialize();
    }

    private void initialize() {
        final String defaultConfiguration = remoteConfigClientParams.getDefaultConfiguration();

        final String storedConfiguration = configurationStore.retrieveConfiguration(this.remoteConfigClientParams);

        // The default is written only when no value exists; a value stored by an earlier run or
        // sync is kept even if the default has since changed.
        if (storedConfiguration == null) {
            this.configurationStore.storeConfiguration(this.remoteConfigClientParams, defaultConfiguration);
        }
    }

    @Override
    public String getConfigAsString() {
        // Reads the store on every call, so a successful sync shows up here without rebuilding the
        // client.
        return configurationStore.retrieveConfiguration(remoteConfigClientParams);
    }


    @Override
    public void syncConfig(@NonNull final RemoteConfigSyncCallback remoteConfigSyncCallback) {
        // Results arrive only through the callback; this call returns before the fetch finishes.
        configurationFetcher.getRemoteConfiguration(remoteConfigClientParams, remoteConfigSyncCallback);
    }

    static class Factory {

        private final ConfigurationStore configurationStore;
        private final ConfigurationFetcher configurationFetcher;

        Factory(@NonNull final ConfigurationStore configurationStore,
                @NonNull final ConfigurationFetcher configurationFetcher) {
            this.configurationStore = configurationStore;
            this.configurationFetcher = configurationFetcher;
        }

        RemoteConfigClientImpl create(@NonNull final RemoteConfigClientParams remoteConfigClientParams) {
            return new RemoteConfigClientImpl(remoteConfigClientParams, configurationStore, configurationFetcher);
        }
    }
}
