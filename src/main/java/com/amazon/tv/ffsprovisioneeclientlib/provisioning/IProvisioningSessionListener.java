package com.amazon.tv.ffsprovisioneeclientlib.provisioning;

import com.amazon.whisperjoin.provisionableSDK.ProvisionableServiceInterface;

import lombok.NonNull;

/**
 * Listener notified when the provisioning session starts or stops.
 */
public interface IProvisioningSessionListener {
    /**
     * Called when the provisioning session started.
     *
     * @param provisionableServiceInterface sent from Provisioning service
     */
    void onProvisioningSessionStarted(@NonNull final ProvisionableServiceInterface provisionableServiceInterface);

    /**
     * Called when the provisioning service is disconnected
     */
    void onProvisioningSessionStopped();
}
