package com.amazon.tv.ffsprovisioneeclientlib.provisioning;

import android.os.Bundle;

import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;

import lombok.NonNull;

/**
 * Callbacks raised by FfsEventHandler. onProvisioningStateUpdate only ever receives
 * PROVISIONING_FAILED, CONNECTED_TO_PROVISIONER, PROVISIONING_STARTED or PROVISIONING_SUCCESS from
 * it. Callbacks may arrive on a binder thread, so implementations should not block and should move
 * any UI work to the main thread.
 */
@SuppressWarnings({
        "LineLength", "unused"
})
public interface IFfsEventListener {
    /**
     * Notifies the application on provisioning progress updates.
     *
     * @param provisioningState - state of the provisioning progress
     */
    void onProvisioningStateUpdate(@NonNull final ProvisioningState provisioningState);

    /**
     * Notifies the application when the advertisement status changes.
     *
     * @param advertisingStateUpdate - Bundle with the advertising update data
     */
    void onAdvertisingStateUpdate(@NonNull final Bundle advertisingStateUpdate);

    /**
     * Notifies the application when the wifi connection succeeds.
     *
     * @param ssid - ssid
     */
    void onWifiConnectionSuccess(@NonNull final String ssid);

    /**
     * Notifies the application when the wifi connection failed.
     *
     * @param ssid      - ssid
     * @param wifiState - wifiState
     */
    void onWifiConnectionFailed(@NonNull final String ssid, @NonNull final WifiConnectionDetails.State wifiState);

    /**
     * Notifies the application when the registration is successful.
     */
    void onRegistrationSuccess();

    /**
     * Notifies the application when the registration fails.
     *
     * @param registrationState - registrationState
     */
    void onRegistrationFailed(@NonNull final CBLRegistrationDetails.State registrationState);
}
