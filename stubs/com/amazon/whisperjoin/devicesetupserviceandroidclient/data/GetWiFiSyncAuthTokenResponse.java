/*
 * Stand-in for the Device Setup Service client library's token response (cloud-service client no
 * registry serves). The service's JSON carries the token only; the HTTP code and retry-after are
 * filled in by the client.
 */
package com.amazon.whisperjoin.devicesetupserviceandroidclient.data;

import lombok.Value;

/**
 * The token, or null on failure, with the HTTP response code and the retry-after value in ms.
 */
@Value
public class GetWiFiSyncAuthTokenResponse {
    String wiFiSyncAuthToken;
    transient int responseCode;
    transient Long retryAfter;

    public boolean isSuccess() {
        return wiFiSyncAuthToken != null;
    }
}
