/*
 * Stand-in for the Device Setup Service's Android client library (a cloud-service client no
 * registry serves): the calls the provisioning SDK makes to the service.
 */
package com.amazon.whisperjoin.devicesetupserviceandroidclient;

import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.GetWiFiSyncAuthTokenRequest;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.GetWiFiSyncAuthTokenResponse;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.data.ReportEventRequest;
import com.amazon.whisperjoin.devicesetupserviceandroidclient.internal.retrofit.DSSServiceConfiguration;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Client of the Device Setup Service. A failed call ends in a
 * {@link com.amazon.whisperjoin.devicesetupserviceandroidclient.error.DSSClientError}.
 */
public interface DSSClient {

    /**
     * Asks the service for a Wi-Fi sync auth token for the signed key or certificate chain of
     * the request.
     */
    Single<GetWiFiSyncAuthTokenResponse> getWiFiSyncAuthToken(GetWiFiSyncAuthTokenRequest request);

    /**
     * Sends the calls that follow to the service the configuration names.
     */
    void setDssApi(DSSServiceConfiguration configuration);

    /**
     * Sends one provisioning event report.
     */
    Completable reportEvent(ReportEventRequest request);
}
