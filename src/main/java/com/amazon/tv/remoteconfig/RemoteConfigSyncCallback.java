package com.amazon.tv.remoteconfig;

import com.amazon.tv.remoteconfig.network.HTTPStatusCode;

/**
 * Result of RemoteConfigClient.syncConfig.
 */
public interface RemoteConfigSyncCallback {

    /**
     * The server's configuration has been stored.
     */
    void onRemoteConfigSyncSuccess();

    /**
     * The sync failed; nothing was stored.
     */
    void onRemoteConfigSyncFailure(HTTPStatusCode httpStatusCode);
}
