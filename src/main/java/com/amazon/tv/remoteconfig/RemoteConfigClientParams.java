package com.amazon.tv.remoteconfig;

import com.amazon.tv.remoteconfig.network.Region;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;

/**
 * Lombok makes build() throw NullPointerException when clientId or defaultConfiguration is
 * missing. A null region makes the fetcher ask the account manager.
 */
@Getter
@Builder
public class RemoteConfigClientParams {

    /**
     * clientId is a mandatory parameter passed by the client to the library.
     * It is used as the key for the Rest API call and as a shared preference key
     * to store the configuration corresponding to the client.
     */
    @NonNull
    private final String clientId;

    /**
     * client header params are optional parameters that the client wants to pass to the
     * configuration manager to select configuration values based on.
     * For example: country – US, UK, DE.
     */
    @Singular
    private final Map<String, String> clientHeaderParams;

    /**
     * The library expects a default configuration mapped as a string, so that the client
     * configuration can be reliably returned even in a case where there is no configuration
     * stored locally
     */
    @NonNull
    private final String defaultConfiguration;

    /**
     * configures the remote config server region for this particular client id.
     * If not configured, default region for the app will be used.
     */
    private final Region region;


}
