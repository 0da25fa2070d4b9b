package com.amazon.tv.remoteconfig;

/**
 * A client's view of its remote configuration, made by RemoteConfigManager.getRemoteConfigClient.
 */
public interface RemoteConfigClient {

    /**
     * @return the last configuration synced from the server, or the default configuration.
     */
    String getConfigAsString();

    /**
     * Fetches the configuration from the server and stores it, then reports to the callback.
     */
    void syncConfig(RemoteConfigSyncCallback remoteConfigSyncCallback);
}
